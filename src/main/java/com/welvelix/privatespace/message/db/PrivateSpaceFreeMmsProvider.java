/*
 * Subclasses BaseMmsProvider without overriding or adding any members.
 */
package com.welvelix.privatespace.message.db;

public class PrivateSpaceFreeMmsProvider extends BaseMmsProvider {
}
