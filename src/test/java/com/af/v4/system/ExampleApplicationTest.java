/*
 * Checks that the injected DataSource is the router and that the URL it reaches follows the
 * per-thread name. It expects main with no name, report while report is set, and main again once
 * the name is cleared.
 */
package com.af.v4.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The module as the host loads it: one DataSource that reaches each database by its name.
 */
@SpringBootTest
class ExampleApplicationTest {

	@Autowired
	private DataSource dataSource;

	@Test
	void reachesEachDatabaseByName() throws SQLException {
		assertInstanceOf(DynamicDataSource.class, dataSource);
		// No name is set on this thread, so the default pool answers.
		assertEquals("jdbc:h2:mem:main", url());
		DynamicDataSource.setDataSource("report");
		assertEquals("jdbc:h2:mem:report", url());
		// Clearing alone must restore the default; no name is passed back.
		DynamicDataSource.clearDataSource();
		assertEquals("jdbc:h2:mem:main", url());
	}

	/**
	 * Opens a fresh connection on each call, so every URL reflects the name held at that moment.
	 */
	private String url() throws SQLException {
		try (Connection connection = dataSource.getConnection()) {
			return connection.getMetaData().getURL();
		}
	}
}
