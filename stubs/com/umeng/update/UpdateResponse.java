/*
 * Stand-in for the Umeng update service (com.umeng.update, not served): what the check answers. The
 * stand-in never has an update, so nothing is in it.
 */
package com.umeng.update;

public class UpdateResponse {
}
