/*
 * Runs one transfer for TransferService. Action 0 treats the payload as a TransferState and runs
 * an upload; any other action treats it as a DownloadJob and runs a download. After either
 * transfer finishes, the shared TransferService.inFlight counter is decremented, the service's
 * notification is refreshed and dispatchTransfers is called.
 */
package app.bridge;

import com.galrirel.app.TransferService;

import java.util.concurrent.atomic.AtomicInteger;

public final class TransferRunnable implements Runnable {
  public final int action;
  public final TransferService service;
  public final Object payload;

  public TransferRunnable(final TransferService service, final Object payload, final int action) {
    this.action = action;
    this.service = service;
    this.payload = payload;
  }

  @Override
  public final void run() {
    TransferService service = this.service;
    switch (action) {
      case 0: {
        TransferState state = (TransferState) this.payload;
        service.getClass();
        AtomicInteger counter = TransferService.inFlight;
        try {
          TransferManager.runUpload(service.getApplicationContext(), state);
        } finally {
          counter.decrementAndGet();
          service.updateNotification();
          service.dispatchTransfers();
        }
        return;
      }
      default: {
        DownloadJob job = (DownloadJob) this.payload;
        service.getClass();
        AtomicInteger counter = TransferService.inFlight;
        try {
          TransferManager.runDownload(service.getApplicationContext(), job);
        } finally {
          // This mirrors the upload branch. A failed download still lowers the count and triggers
          // dispatch.
          counter.decrementAndGet();
          service.updateNotification();
          service.dispatchTransfers();
        }
        return;
      }
    }
  }
}
