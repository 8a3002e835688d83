package com.welvelix.privatespace.message.mms;

/** The name MsgComposeActivity uses for message.mms.config.MmsConfig. */
public class MmsConfig extends com.welvelix.privatespace.message.mms.config.MmsConfig {
}
