/*
 * Lists the outcomes compile reports for one package.
 */
package net.renvezo.installoptimization

enum class DeferredArtResult { DONE, NO_CODE, CANCELLED }
