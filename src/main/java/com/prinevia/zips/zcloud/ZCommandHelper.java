/*
 * Serializes a cloud command protocol buffer message into its wire-format bytes.
 */
package com.prinevia.zips.zcloud;

import com.prinevia.ProtoZcloud;

public class ZCommandHelper{
  public static byte[] toByteArray(ProtoZcloud.ZCloudCommand command){
      return command.toByteArray();
  }
}
