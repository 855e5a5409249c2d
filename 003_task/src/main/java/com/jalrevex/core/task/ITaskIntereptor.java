/*
 * Hooks run around each task run: befor first, after always last.
 */
package com.jalrevex.core.task;

public interface ITaskIntereptor
{
    void befor();
    void after();
}
