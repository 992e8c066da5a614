// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.queue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.FileUtils;
import org.mule.util.xa.ResourceManagerException;

/**
 * The app's queues. A persistent queue keeps each element in a file of
 * {@code <base dir>/<queue name>/}, named by its position, so that it is there again when the app
 * starts on the same working directory; an element polled in a transaction leaves its file only
 * on commit.
 */
public class TransactionalQueueManager implements QueueManager
{
    private final File baseDirectory;
    private final Map<String, QueueStore> stores = new HashMap<String, QueueStore>();
    private final Map<String, boolean[]> persistence = new HashMap<String, boolean[]>();
    private final Map<String, Integer> capacities = new HashMap<String, Integer>();

    public TransactionalQueueManager(File baseDirectory)
    {
        this.baseDirectory = baseDirectory;
    }

    @Override
    public QueueSession getQueueSession()
    {
        return new Session();
    }

    @Override
    public synchronized void setQueueConfiguration(String queueName, boolean persistent, int capacity)
    {
        persistence.put(queueName, new boolean[] {persistent});
        capacities.put(queueName, capacity);
    }

    synchronized QueueStore store(String name)
    {
        QueueStore store = stores.get(name);
        if (store == null)
        {
            boolean[] persistent = persistence.get(name);
            Integer capacity = capacities.get(name);
            store = new QueueStore(name, persistent != null && persistent[0] ? new File(baseDirectory, FileUtils.encodeName(name)) : null,
                capacity == null ? 0 : capacity);
            stores.put(name, store);
        }
        return store;
    }

    synchronized void remove(QueueStore store)
    {
        stores.remove(store.name);
    }

    /** An element and the file that keeps it (null when the queue is not persistent). */
    static final class Entry
    {
        final Serializable value;
        final File file;

        Entry(Serializable value, File file)
        {
            this.value = value;
            this.file = file;
        }
    }

    /** The elements of one queue. */
    final class QueueStore
    {
        final String name;
        private final File directory;
        private final int capacity;
        private final Deque<Entry> entries = new ArrayDeque<Entry>();
        private long sequence;

        QueueStore(String name, File directory, int capacity)
        {
            this.name = name;
            this.directory = directory;
            this.capacity = capacity;
            File[] files = directory == null ? null : directory.listFiles();
            if (files != null)
            {
                Arrays.sort(files);
                for (File file : files)
                {
                    if (file.getName().endsWith(".tmp"))
                    {
                        continue;
                    }
                    try
                    {
                        entries.add(new Entry((Serializable) FileUtils.readObject(file), file));
                        sequence = Math.max(sequence, Long.parseLong(file.getName()) + 1);
                    }
                    catch (IOException | ClassNotFoundException | NumberFormatException e)
                    {
                        throw new IllegalStateException("Could not read queue element " + file, e);
                    }
                }
            }
        }

        synchronized int size()
        {
            return entries.size();
        }

        synchronized boolean waitForRoom(int pending, long timeout) throws InterruptedException
        {
            long end = System.currentTimeMillis() + timeout;
            while (capacity > 0 && entries.size() + pending >= capacity)
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        synchronized void add(Serializable value) throws ObjectStoreException
        {
            File file = null;
            if (directory != null)
            {
                file = new File(directory, String.format("%019d", sequence++));
                try
                {
                    FileUtils.writeObject(file, value);
                }
                catch (IOException e)
                {
                    throw new ObjectStoreException(MessageFactory.createStaticMessage("Could not write to queue " + name), e);
                }
            }
            entries.addLast(new Entry(value, file));
            notifyAll();
        }

        synchronized Entry take(long timeout) throws InterruptedException
        {
            long end = System.currentTimeMillis() + timeout;
            while (entries.isEmpty())
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    return null;
                }
                wait(left);
            }
            Entry entry = entries.pollFirst();
            notifyAll();
            return entry;
        }

        /** Puts entries polled in a transaction that rolled back at the head again, in their order. */
        synchronized void putBack(List<Entry> polled)
        {
            for (int i = polled.size() - 1; i >= 0; i--)
            {
                entries.addFirst(polled.get(i));
            }
            notifyAll();
        }

        synchronized void dispose()
        {
            entries.clear();
            if (directory != null)
            {
                FileUtils.deleteTree(directory);
            }
            remove(this);
            notifyAll();
        }
    }

    /** A session: a transaction keeps what it polled and what it offered until it ends. */
    private final class Session implements QueueSession
    {
        private Map<QueueStore, List<Entry>> polled;
        private Map<QueueStore, List<Serializable>> offered;

        @Override
        public Queue getQueue(final String name)
        {
            return new Queue()
            {
                @Override
                public int size()
                {
                    return store(name).size();
                }

                @Override
                public boolean offer(Serializable item, long timeout) throws InterruptedException, ObjectStoreException
                {
                    QueueStore store = store(name);
                    synchronized (Session.this)
                    {
                        if (offered != null)
                        {
                            List<Serializable> pending = pending(offered, store);
                            if (!store.waitForRoom(pending.size(), timeout))
                            {
                                return false;
                            }
                            pending.add(item);
                            return true;
                        }
                    }
                    if (!store.waitForRoom(0, timeout))
                    {
                        return false;
                    }
                    store.add(item);
                    return true;
                }

                @Override
                public Serializable poll(long timeout) throws InterruptedException
                {
                    QueueStore store = store(name);
                    Entry entry = store.take(timeout);
                    if (entry == null)
                    {
                        return null;
                    }
                    synchronized (Session.this)
                    {
                        if (polled != null)
                        {
                            pending(polled, store).add(entry);
                            return entry.value;
                        }
                    }
                    if (entry.file != null)
                    {
                        entry.file.delete();
                    }
                    return entry.value;
                }

                @Override
                public String getName()
                {
                    return name;
                }

                @Override
                public void dispose()
                {
                    store(name).dispose();
                }
            };
        }

        private <T> List<T> pending(Map<QueueStore, List<T>> map, QueueStore store)
        {
            List<T> list = map.get(store);
            if (list == null)
            {
                list = new ArrayList<T>();
                map.put(store, list);
            }
            return list;
        }

        @Override
        public synchronized void begin() throws ResourceManagerException
        {
            if (polled != null)
            {
                throw new ResourceManagerException(MessageFactory.createStaticMessage("A transaction is already active on this session"));
            }
            polled = new HashMap<QueueStore, List<Entry>>();
            offered = new HashMap<QueueStore, List<Serializable>>();
        }

        @Override
        public synchronized void commit() throws ResourceManagerException
        {
            checkActive();
            try
            {
                for (List<Entry> entries : polled.values())
                {
                    for (Entry entry : entries)
                    {
                        if (entry.file != null)
                        {
                            entry.file.delete();
                        }
                    }
                }
                for (Map.Entry<QueueStore, List<Serializable>> entry : offered.entrySet())
                {
                    for (Iterator<Serializable> it = entry.getValue().iterator(); it.hasNext(); )
                    {
                        entry.getKey().add(it.next());
                    }
                }
            }
            catch (ObjectStoreException e)
            {
                throw new ResourceManagerException(MessageFactory.createStaticMessage("Could not commit the queue transaction"), e);
            }
            finally
            {
                polled = null;
                offered = null;
            }
        }

        @Override
        public synchronized void rollback() throws ResourceManagerException
        {
            checkActive();
            for (Map.Entry<QueueStore, List<Entry>> entry : polled.entrySet())
            {
                entry.getKey().putBack(entry.getValue());
            }
            polled = null;
            offered = null;
        }

        private void checkActive() throws ResourceManagerException
        {
            if (polled == null)
            {
                throw new ResourceManagerException(MessageFactory.createStaticMessage("No transaction is active on this session"));
            }
        }
    }
}
