/*
 * A checked exception with no fields, messages or constructors of its own.
 */
package com.melbevel.utils;

class UtilsFailureException extends Exception{
}
