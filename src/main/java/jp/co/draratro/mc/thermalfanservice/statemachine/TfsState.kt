/*
 * Sealed base of the fan service states; each subclass acts in stateBehaviour and shares one
 * logger.
 */
package jp.co.draratro.mc.thermalfanservice.statemachine

import jp.co.draratro.mc.thermalfanservice.utils.Logger

sealed class TfsState {

    companion object {
        private val Log = Logger("TFS: TfsState")

        @JvmStatic
        protected fun getLog() = Log
    }

    abstract fun stateBehaviour()
}
