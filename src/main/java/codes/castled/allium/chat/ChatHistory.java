/*
 * Keeps a bounded, age-limited record of chat messages plus, for each viewer, the ids of messages
 * rendered for them, with every public method synchronized on the instance. add stores a message
 * once per id and indexes it under each viewer key of its rendered map; trim then evicts from the
 * oldest insertion and prunes viewer indexes of evicted ids. Deletion only flags a message, which
 * stays stored and counted toward the limits but is hidden from visible and recentBySender.
 */
package codes.castled.allium.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Thread-safe, bounded chat history. */
public final class ChatHistory {
  public record Message(String id,UUID sender,String senderName,String channel,long time,
      Map<UUID,String> rendered,AtomicBoolean deleted){
    /**
     * Map.copyOf makes the rendered map immutable and rejects null keys or values.
     */
    public Message{rendered=Map.copyOf(rendered);}
  }
  /**
   * A random per-instance prefix keeps ids from separate instances apart; nextId yields run:1,
   * run:2 and so on.
   */
  private final String run=UUID.randomUUID().toString();
  private long sequence;
  private final int globalLimit,viewerLimit;
  private final long ageMillis;
  private final LinkedHashMap<String,Message> messages=new LinkedHashMap<>();
  private final Map<UUID,ArrayDeque<String>> viewers=new HashMap<>();

  public ChatHistory(final int globalLimit,final int viewerLimit,final long ageMillis){
    if(globalLimit<1||viewerLimit<1||ageMillis<1) throw new IllegalArgumentException();
    this.globalLimit=globalLimit;
    this.viewerLimit=viewerLimit;
    this.ageMillis=ageMillis;
  }

  public synchronized String nextId(){return run+":"+(++sequence);}

  public synchronized Message add(final String id,final UUID sender,final String senderName,
      final String channel,final long time,final Map<UUID,String> rendered){
    final Message prior=messages.get(id);
    // A repeated id returns the stored message unchanged; viewers are not re-indexed and no trim
    // runs.
    if(prior!=null)return prior;
    final Message message=new Message(id,sender,senderName,channel,time,rendered,new AtomicBoolean());
    messages.put(id,message);
    // Each viewer's deque keeps only the newest viewerLimit ids; with a limit of 2, adding a, b, c
    // leaves b, c.
    for(final UUID viewer:rendered.keySet()){
      final ArrayDeque<String> ids=viewers.computeIfAbsent(viewer,k->new ArrayDeque<>());
      ids.addLast(id);
      while(ids.size()>viewerLimit)ids.removeFirst();
    }
    trim(time);
    return message;
  }

  public synchronized Optional<Message> find(final String id){return Optional.ofNullable(messages.get(id));}

  public synchronized boolean retained(final UUID viewer,final String id){
    final ArrayDeque<String> index=viewers.get(viewer);
    return index!=null&&index.contains(id);
  }

  public synchronized List<Message> visible(final UUID viewer,final long now){
    trim(now);
    final ArrayList<Message> out=new ArrayList<>();
    for(final String id:viewers.getOrDefault(viewer,new ArrayDeque<>())){
      final Message m=messages.get(id);
      if(m!=null&&!m.deleted().get())out.add(m);
    }
    return List.copyOf(out);
  }

  public synchronized List<Message> recentBySender(final UUID sender,final int count){
    return messages.values().stream()
        .filter(m->m.sender().equals(sender)&&!m.deleted().get())
        .sorted(Comparator.comparingLong(Message::time).reversed())
        .limit(count).toList();
  }

  public synchronized boolean delete(final String id){
    final Message message=messages.get(id);
    return message!=null&&message.deleted().compareAndSet(false,true);
  }

  public synchronized void forget(final UUID viewer){viewers.remove(viewer);}

  public synchronized void clear(){
    messages.clear();
    viewers.clear();
  }

  private void trim(final long now){
    final Iterator<Map.Entry<String,Message>> iterator=messages.entrySet().iterator();
    while(iterator.hasNext()){
      final Message m=iterator.next().getValue();
      // Stops at the first entry within both limits, so later entries are not checked for age;
      // with globalLimit 2 and three stored messages, the oldest is removed even if recent.
      if(messages.size()<=globalLimit&&now-m.time()<=ageMillis)break;
      iterator.remove();
    }
    viewers.values().forEach(ids->ids.removeIf(id->!messages.containsKey(id)));
  }
}
