/*
 * Source of request ids; IppClient calls next() once per encoded request.
 */
package com.seldaro.printing.protocol.ipp

interface IppCounter { fun next(): Int }
