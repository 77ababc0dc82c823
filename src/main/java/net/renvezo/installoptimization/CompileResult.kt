/*
 * The three outcomes ArtStatusParser.compileResult can assign to a compile attempt.
 */
package net.renvezo.installoptimization

enum class CompileResult { COMPILED, UNCHANGED, FAILED }
