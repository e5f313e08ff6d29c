package com.yy.hiidostatis.defs;

/**
 * Stand-in for the Hiido analytics SDK's StatisAPI: HiidoManager only declares a field of it.
 */
public class StatisAPI {
}
