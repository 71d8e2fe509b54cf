package com.elritix.utils;

/**
 * The type of an unused field of the registration and activation screens.
 */
public class SendHttpReq {
}
