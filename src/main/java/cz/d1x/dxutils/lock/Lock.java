package cz.d1x.dxutils.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read-write lock behind Locked holders; one instance may be shared by several holders.
 */
public class Lock extends ReentrantReadWriteLock {

}
