package com.zenviro.trader.task;

/**
 * Base of the listeners that act before and after a task; progress reports are ignored unless
 * overridden.
 */
public abstract class BaseTaskListener extends TaskAdapter {
}
