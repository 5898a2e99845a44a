// Stand-in of the platform's database access: the route's tables live in an in-memory H2 database of that name.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class DB {

	public static String url(DBRoute route) {
		return "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1";
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (Connection con = DriverManager.getConnection(url(route)); PreparedStatement ps = con.prepareStatement(sql)) {
			for (Object[] row : params) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
