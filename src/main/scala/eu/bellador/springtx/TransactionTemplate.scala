package eu.bellador.springtx

import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.support.{ TransactionTemplate => SpringTransactionTemplate }

import TransactionTemplateUtils._

/**
 * Scala face of a Spring TransactionTemplate: runs a Scala function in a transaction.
 */
class TransactionTemplate(transactionTemplate: SpringTransactionTemplate) {

  /**
   * Runs f in a transaction through the Spring template and returns f's result.
   */
  def execute[T](f: TransactionStatus => T): T = {
    transactionTemplate.execute(f.toCallback)
  }
}
