/*
 * Has no fields; DubAdapter keeps a list of these as its rows.
 */
package com.galravia.voice;

public class AiDubItem {
}
