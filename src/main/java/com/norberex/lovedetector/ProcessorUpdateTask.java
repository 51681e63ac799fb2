/*
 * Calls the fragment's triggerFocusLock on whatever thread runs this task.
 */
package com.norberex.lovedetector;

class ProcessorUpdateTask implements Runnable {
  final ImageProc processor;

  ProcessorUpdateTask(ImageProc processor) {
    this.processor = processor;
  }

  @Override
  public void run() {
    this.processor.fragment.triggerFocusLock();
  }
}
