/*
 * Runs economy work one task at a time under a fair ReentrantLock and gives up with an
 * SQLException if the lock is not obtained within one second. Every failure reaches the caller as
 * an SQLException, and the lock is released only if it was acquired.
 */
package codes.castled.allium.economy;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Fair lock serialising economy work, waiting at most one second to acquire it. */
public final class EconomyCoordinator {
    private final ReentrantLock lock=new ReentrantLock(true);
    public <T> T call(Callable<T> work) throws SQLException {
        boolean acquired=false;
        // Interruption restores the thread's interrupt flag before it is rethrown as an
        // SQLException.
        try { acquired=lock.tryLock(1,TimeUnit.SECONDS); if(!acquired) throw new SQLException("economy coordinator busy"); return work.call(); }
        catch(InterruptedException error) { Thread.currentThread().interrupt(); throw new SQLException("interrupted before coordinated work",error); }
        catch(SQLException error) { throw error; }
        catch(Exception error) { throw new SQLException("coordinated work failed",error); }
        finally { if(acquired) lock.unlock(); }
    }
}
