package eu.bellador.springtx

import scala.util.control.Exception.Catch
import scala.util.control.Exception.handling

import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.support.TransactionCallback
import org.springframework.transaction.support.TransactionCallbackWithoutResult

/**
 * Utilities for programmatic transaction demarcation using class TransactionTemplate,
 * or function TransactionTemplateUtils.rollbackOn.
 *
 * An example is given below, replacing the TransactionCallback instantiation by a
 * Scala function:
 *
 *  {{{
 *  val txManager = new DataSourceTransactionManager(dataSource)
 *
 *  val txTemplate = new TransactionTemplate(txManager)
 *  txTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW)
 *
 *  // The import statement below is needed to convert a function to a (hidden) TransactionCallback object
 *  import TransactionTemplateUtils._
 *
 *  txTemplate.execute({ (status: TransactionStatus) =>
 *    ???
 *  }.toCallback)
 *  }}}
 *
 */
object TransactionTemplateUtils {

  final class ToTransactionCallback[T](f: TransactionStatus => T) {

    /**
     * Each call builds a new callback, and each doInTransaction call runs f again with the status
     * it is given.
     */
    def toCallback: TransactionCallback[T] = {
      new TransactionCallback[T] {
        override def doInTransaction(status: TransactionStatus): T = f(status)
      }
    }
  }

  final class ToTransactionCallbackWithoutResult(f: TransactionStatus => Unit) {

    def toCallbackWithoutResult: TransactionCallbackWithoutResult = {
      new TransactionCallbackWithoutResult {
        override def doInTransactionWithoutResult(status: TransactionStatus): Unit = f(status)
      }
    }
  }

  /**
   * Implicit conversion from function to a ToTransactionCallback object that has method "toCallback" to get
   * the TransactionCallback object itself. As an alternative to using this implicit conversion explicitly, one
   * could always create a TransactionCallback anonymously, just like in Java.
   *
   * To use this implicit conversion in the calling code, make sure to import this function, like this:
   *  `import TransactionTemplateUtils._`
   */
  implicit def toTransactionCallbackConverter[T](f: TransactionStatus => T): ToTransactionCallback[T] = {
    new ToTransactionCallback(f)
  }

  /**
   * Implicit conversion from function to a ToTransactionCallbackWithoutResult object that has method
   * "toCallbackWithoutResult" to get the TransactionCallbackWithoutResult object itself.
   * As an alternative to using this implicit conversion explicitly, one could always create a
   * TransactionCallbackWithoutResult anonymously, just like in Java.
   *
   * To use this implicit conversion in the calling code, make sure to import this function, like this:
   *  `import TransactionTemplateUtils._`
   */
  implicit def toTransactionCallbackWithoutResultConverter[T](f: TransactionStatus => T): ToTransactionCallbackWithoutResult = {
    // The function's result is discarded here, so any function from TransactionStatus converts,
    // not only one returning Unit. Both implicit conversions accept the same function type; the
    // member name called (toCallback or toCallbackWithoutResult) decides which one applies.
    new ToTransactionCallbackWithoutResult(status => f(status))
  }

  /**
   * Curried function for rolling back for any of a number of Throwable
   * types, provided as var-args.
   *
   * Example usage:
   *  {{{
   *  txTemplate.execute({
   *    val status = ...
   *
   *    rollbackOn(classOf[SQLException])(status) {
   *      // Transactional code here, possibly throwing a SQLException
   *      insertData(bookRow)
   *      insertData(bookAuthorRow)
   *    }
   *  })
   *  }}}
   */
  def rollbackOn[T](exceptions: Class[_]*)(status: TransactionStatus): Catch[T] = {
    // Marks the transaction rollback-only and rethrows the caught exception
    handling[T](exceptions: _*) by { t =>
      // The transaction is marked rollback-only before rethrowing, so it cannot be committed even
      // if an outer caller catches the exception. Only the listed Throwable types reach this
      // handler; others propagate without the mark.
      status.setRollbackOnly()
      // Rethrown so the caller still sees the failure instead of getting no result.
      throw t
    }
  }
}
