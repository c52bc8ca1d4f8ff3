/* Stand-in for the common part of the separate log service's client: sets up this program's own log tables. */
package com.calvodex.logs.server.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Stand-in for the common part of the separate log service's (data lake's) client, which sets the
 * client up before the first query. Here the log store is the schema's own log tables, so setting up
 * means making sure the schema is applied and every log type has its table.
 */
public class DataLakeCommonUtil {

    private static volatile boolean ready;

    public DataLakeCommonUtil() {
        if (ready) {
            return;
        }
        synchronized (DataLakeCommonUtil.class) {
            if (ready) {
                return;
            }
            try (Connection con = SQLQueryAPI.getConnection();
                    PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
                boolean all = true;
                for (String logType : ApplogsQueryAPI.LOG_TYPES) {
                    ps.setString(1, logType);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next() || rs.getLong(1) == 0) {
                            all = false;
                            APMInsightLogger.getLogger().log(Level.SEVERE, "The log store has no table for log type {0}", logType);
                        }
                    }
                }
                ready = all;
            } catch (SQLException e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "The log store is not reachable", e);
            }
        }
    }
}
