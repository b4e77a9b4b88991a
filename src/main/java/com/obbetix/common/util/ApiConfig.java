/*
 * Compile-time constants for the backend address, read by the network classes.
 */
package com.obbetix.common.util;

/**
 * Where the backend is: ApiClient sends REST paths to http://HOST/api and MzApi sends GraphQL
 * queries to graphqlUrl. Both point at this machine's backend stand-in (stubs/server.py).
 */
public class ApiConfig {
    public static final String HOST = "127.0.0.1";
    public static final String graphqlUrl = "http://" + HOST + "/api/graphiql";
}
