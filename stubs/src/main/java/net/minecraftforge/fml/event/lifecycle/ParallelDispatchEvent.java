// Stand-in for Forge's ParallelDispatchEvent (not the real class): enqueued work waits until
// standin.Loader runs it after the event was dispatched, on the one game thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
  private final List<Runnable> work = new ArrayList<>();

  public CompletableFuture<Void> enqueueWork(Runnable work) {
    CompletableFuture<Void> done = new CompletableFuture<>();
    this.work.add(() -> {
      try {
        work.run();
        done.complete(null);
      } catch (RuntimeException | Error e) {
        done.completeExceptionally(e);
        throw e;
      }
    });
    return done;
  }

  /** Extra for standin.Loader: runs the enqueued work in order (work enqueued meanwhile too). */
  public void runWork() {
    for (int i = 0; i < work.size(); i++) work.get(i).run();
    work.clear();
  }
}
