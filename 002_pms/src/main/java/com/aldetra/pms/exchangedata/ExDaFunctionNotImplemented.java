/*
 * Unchecked exception whose message names the function key that has no implementation.
 */
package com.aldetra.pms.exchangedata;

public class ExDaFunctionNotImplemented extends RuntimeException
{
    public ExDaFunctionNotImplemented( String key )
    {
        super("Function " + key + " not implemented");
    }
}
