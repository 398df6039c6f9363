/*
 * Tests the Scala transaction helpers against Spring's TransactionTemplate on an in-memory H2
 * database. Each test recreates the book table, runs a helper inside txTemplate.execute, and then
 * reads titles outside any transaction to see whether the writes were committed or rolled back.
 */
package eu.bellador.springtx

import java.sql.SQLException

import scala.jdk.CollectionConverters._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ BeforeEach, Test }
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.{ DataSourceTransactionManager, DriverManagerDataSource }
import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.support.{ TransactionTemplate => SpringTransactionTemplate }

import Predef._
import TransactionTemplateUtils._

class TransactionTemplateTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes, so
   * committed rows are still there when titles opens a new connection.
   */
  private val dataSource = new DriverManagerDataSource("jdbc:h2:mem:springtx;DB_CLOSE_DELAY=-1")
  private val jdbc = new JdbcTemplate(dataSource)
  private val txTemplate = new SpringTransactionTemplate(new DataSourceTransactionManager(dataSource))

  /**
   * Dropping and recreating the table means every test starts with an empty book table, whatever
   * order the tests run in.
   */
  @BeforeEach def createTable(): Unit = {
    jdbc.execute("DROP TABLE IF EXISTS book")
    jdbc.execute("CREATE TABLE book (title VARCHAR(100))")
  }

  /**
   * Returns the JDBC update count, 1 for one inserted row, which the tests use as the transaction
   * result.
   */
  private def insert(title: String): Int = jdbc.update("INSERT INTO book (title) VALUES (?)", title)

  private def titles: List[String] = jdbc.queryForList("SELECT title FROM book ORDER BY title", classOf[String]).asScala.toList

  @Test def toCallbackReturnsResultAndCommits(): Unit = {
    assertEquals(1, txTemplate.execute({ (status: TransactionStatus) => insert("Dune") }.toCallback))
    assertEquals(List("Dune"), titles)
  }

  @Test def toCallbackWithoutResultCommits(): Unit = {
    txTemplate.execute({ (status: TransactionStatus) => insert("Emma") }.toCallbackWithoutResult)
    assertEquals(List("Emma"), titles)
  }

  /**
   * assertThrows catches the exception inside the callback, so Spring sees a normal return. The
   * Dune insert is undone only because status was marked rollback-only, while Emma commits because
   * IllegalStateException is not listed.
   */
  @Test def rollbackOnMarksOnlyListedExceptions(): Unit = {
    txTemplate.execute({ (status: TransactionStatus) =>
      assertThrows(classOf[SQLException], () => rollbackOn(classOf[SQLException])(status) {
        insert("Dune"); throw new SQLException("listed")
      })
      assertTrue(status.isRollbackOnly)
    }.toCallbackWithoutResult)
    assertEquals(Nil, titles)

    txTemplate.execute({ (status: TransactionStatus) =>
      assertThrows(classOf[IllegalStateException], () => rollbackOn(classOf[SQLException])(status) {
        insert("Emma"); throw new IllegalStateException("unlisted")
      })
      assertFalse(status.isRollbackOnly)
    }.toCallbackWithoutResult)
    assertEquals(List("Emma"), titles)

    assertEquals(1, txTemplate.execute({ (status: TransactionStatus) =>
      rollbackOn(classOf[SQLException])(status)(insert("Fiesta"))
    }.toCallback))
  }

  @Test def wrapExecuteCommitsOrRollsBack(): Unit = {
    assertEquals(1, txTemplate.wrap.execute { status => insert("Dune") })
    // IllegalStateException is a RuntimeException, so Spring rolls back the Emma insert and the
    // exception reaches the caller unchanged, leaving only Dune.
    val thrown = assertThrows(classOf[IllegalStateException], () => txTemplate.wrap.execute { status =>
      insert("Emma"); throw new IllegalStateException("boom")
    })
    assertEquals("boom", thrown.getMessage)
    assertEquals(List("Dune"), titles)
  }
}
