package eu.bellador.springtx

import org.springframework.transaction.support.{ TransactionTemplate => SpringTransactionTemplate }

/**
 * Pimps Spring TransactionTemplate with a wrap method that returns a TransactionTemplate.
 *
 * Importing eu.bellador.springtx.Predef._ does the following magic when the Spring TransactionTemplate API is
 * followed by the "wrap" method call:
 * {{{
 * Predef.toScalaTransactionTemplate(txTemplate).wrap
 * }}}
 */
object Predef {

  final class ToScalaTransactionTemplate(transactionTemplate: SpringTransactionTemplate) {

    /**
     * Every call builds a new wrapper around the given Spring template.
     */
    def wrap: TransactionTemplate = {
      new TransactionTemplate(transactionTemplate)
    }
  }

  /**
   * Once Predef._ is imported, this implicit conversion lets `wrap` be called directly on a Spring
   * TransactionTemplate.
   */
  implicit def toScalaTransactionTemplate(transactionTemplate: SpringTransactionTemplate): ToScalaTransactionTemplate = new ToScalaTransactionTemplate(transactionTemplate)
}
