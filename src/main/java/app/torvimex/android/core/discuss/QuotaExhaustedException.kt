/*
 * Exception carrying an Int limit and a resetsAt string, always with the fixed message
 * "quota_exhausted".
 */
package app.torvimex.android.core.discuss

class QuotaExhaustedException(val limit: Int, val resetsAt: String) : Exception("quota_exhausted")
