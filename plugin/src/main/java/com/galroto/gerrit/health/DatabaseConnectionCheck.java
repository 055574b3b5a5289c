/*
 * Health check, reported as databaseConn, that opens a review database session and runs a trivial
 * query to show the database answers.
 */
package com.galroto.gerrit.health;

import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gwtorm.jdbc.JdbcSchema;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

@Singleton
public class DatabaseConnectionCheck extends HealthCheck {

    private static final String TEST_QUERY = "SELECT 1";
    private final SchemaFactory<ReviewDb> db;

    @Inject
    DatabaseConnectionCheck(SchemaFactory<ReviewDb> db) {
        super("databaseConn");
        this.db = db;
    }

    @Override
    public boolean check() {
        // Try-with-resources closes all four resources in reverse order. The cast assumes a
        // JDBC-backed schema. A ClassCastException, like any failure to open, connect or query, is
        // caught and reported as unhealthy.
        try (ReviewDb reviewDb = db.open();
             Connection conn = ((JdbcSchema) reviewDb).getConnection();
             PreparedStatement testQuery = conn.prepareStatement(TEST_QUERY);
             ResultSet result = testQuery.executeQuery()) {
            // Healthy only if the query returns at least one row.
            return result.next();
        } catch (Exception ex) {
            return false;
        }
    }

}
