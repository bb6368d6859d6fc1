package com.zenviro.trader.task;

/**
 * The outcome of a GenericTask.
 */
public enum TaskResult {
    OK, FAILED
}
