/*
 * Subclasses BaseMmsSmsProvider without overriding or adding any members.
 */
package com.welvelix.privatespace.message.db;

public class PrivateSpaceFreeMmsSmsProvider extends BaseMmsSmsProvider {
}
