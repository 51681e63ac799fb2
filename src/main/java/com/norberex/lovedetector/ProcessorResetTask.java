/*
 * Asks the fragment to handle a back request, then clears the processor's pendingCount to 0.
 */
package com.norberex.lovedetector;

class ProcessorResetTask implements Runnable {
  final ImageProc processor;

  ProcessorResetTask(ImageProc processor) {
    this.processor = processor;
  }

  @Override
  public void run() {
    this.processor.fragment.onBackRequested();
    this.processor.pendingCount = 0;
  }
}
