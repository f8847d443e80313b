/*
 * Stand-in for the platform's hint of how a data set is cached; the in-memory cache needs none.
 */
package kd.bos.algo;

public class CacheHint {
}
