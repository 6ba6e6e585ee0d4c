package com.dalnonex.thirdparty.wire;

/**
 * Denotes that a field cannot contain null values (when programming in code).
 */
@SuppressWarnings("UnusedDeclaration")
@interface NotNull {
}
