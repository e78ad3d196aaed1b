import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Does the caller's part: loads example/sales.sql into an in-memory H2 database, then runs each
 * command given after the report XML path ("sql" for the SQL analysis processor) on a fresh
 * connection, as a web request would, and prints each JSON result.
 */
public class Example {

	static final String URL = "jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
			String script = new String(Files.readAllBytes(Paths.get("example", "sales.sql")), StandardCharsets.UTF_8);
			for (String sql : script.split(";\\s*\n")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
		MDAProcessor processor = "sql".equals(args[0]) ? ProcessorFactory.newInstance()
				: ProcessorFactory.newInstance(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		for (int i = 1; i < args.length; i++) {
			try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
				System.out.println(args[i] + " -> " + processor.process(args[i], conn, new HashMap<String, Object>()));
			}
		}
	}
}
