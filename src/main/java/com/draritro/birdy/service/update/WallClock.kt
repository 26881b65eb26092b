/*
 * A clock function that returns the current system time in epoch milliseconds.
 */
package com.draritro.birdy.service.update

internal object WallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
