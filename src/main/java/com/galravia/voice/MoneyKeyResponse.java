/*
 * A type with no fields or methods, so an instance carries no data.
 */
package com.galravia.voice;

public class MoneyKeyResponse {
}
