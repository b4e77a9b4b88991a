package com.obbetix.common.bean;

/**
 * An ad decoded from MAdProduct.structDesc; nothing reads its parts.
 */
public class MAd extends MyObject {
}
