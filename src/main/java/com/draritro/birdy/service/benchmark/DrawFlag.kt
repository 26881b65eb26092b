/*
 * Holds two mutable flags, both starting false, kept across draw passes.
 */
package com.draritro.birdy.service.benchmark

class DrawFlag {

    var drawn = false

    var visible = false
}
