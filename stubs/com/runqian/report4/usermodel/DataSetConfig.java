// Stand-in for the host report engine's DataSetConfig: the definition of one data set.
package com.runqian.report4.usermodel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DataSetConfig {
	private String name;
	private String dataSourceName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/** Class name of the IDataSetFactory that builds this data set. */
	public abstract String getFactoryClass();

	/** Writes name and data source name; fillRecord reads them back. */
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeString(out, name);
		writeString(out, dataSourceName);
		out.flush();
		return bytes.toByteArray();
	}

	public void fillRecord(byte[] data) throws IOException, ClassNotFoundException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		name = readString(in);
		dataSourceName = readString(in);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
