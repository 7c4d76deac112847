package org.objectweb.dream;

/**
 * Stand-in for the Dream framework's PushException, thrown when a message cannot be pushed.
 */
public class PushException extends Exception{
}
