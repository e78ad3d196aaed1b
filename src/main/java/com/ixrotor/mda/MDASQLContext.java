/*
 * Lazily creates a single shared context on the first getInst call. The private constructor blocks
 * other instances.
 */
package com.ixrotor.mda;

public class MDASQLContext extends MDAContext {
	
	private MDASQLContext(){
		
	}
	
	private static MDASQLContext inst = null;
	
	public static MDASQLContext getInst(){
		if(inst == null){
			inst = new MDASQLContext();
		}
		return inst;
	}

}
