// Stand-in for the outside workflow-server product: the "no value yet, any type accepted" marker of a parameter map.
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

public class BG_TAnyNull implements Serializable
{
}
