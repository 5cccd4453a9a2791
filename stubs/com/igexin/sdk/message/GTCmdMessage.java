// Stand-in for the Getui push SDK's GTCmdMessage: the result of a command to the push service.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
