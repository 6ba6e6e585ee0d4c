package com.dalnonex.thirdparty.wire;

/**
 * Implemented by enum types used in protocol buffer messages; exposes the value
 * written for each constant.
 */
public interface ProtoEnum {
  /**
   * The number written for this constant, which may differ from its ordinal.
   */
  int getValue();
}
