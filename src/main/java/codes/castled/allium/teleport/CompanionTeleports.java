/*
 * Lets a player mark owned tamed pets and non-player entities by right-clicking, makes them glow,
 * and brings them along when that player teleports. toggle creates a per-player Selection, click
 * defers to select, and a teleport event later calls move, which finds a safe spot, teleports the
 * marked entities and drops the selection. The glows map is shared across players, so an entity's
 * original glow comes back only when its last selector releases it.
 */
package codes.castled.allium.teleport;

import codes.castled.allium.PluginStart;
import codes.castled.allium.message.Messages;
import codes.castled.allium.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class CompanionTeleports implements Listener, AutoCloseable {
	/**
	 * start is where the owner stood when the selection was made. pending and revision let only
	 * the newest teleport's follow-up task act.
	 */
	private static final class Selection { final Player owner; final Location start; final Set<UUID> pets = new LinkedHashSet<>(); final Set<UUID> entities = new LinkedHashSet<>(); boolean petMode, entityMode, pending; long revision; Selection(Player player){ this.owner = player; this.start = player.getLocation().clone(); } }
	/**
	 * original is the glow state before the first selector. owners holds every player now
	 * selecting the entity.
	 */
	private record Glow(Entity entity, boolean original, Set<UUID> owners) {}
	private final Map<UUID, Selection> selections = new HashMap<>(); private final Map<UUID, Glow> glows = new HashMap<>(); private final PluginStart plugin; private final DestinationSafety safety; private TaskHandle timer = TaskHandle.NONE;
	public CompanionTeleports(PluginStart plugin){this(plugin,new DestinationSafety());}
	CompanionTeleports(PluginStart plugin,DestinationSafety safety){this.plugin=plugin; this.safety=safety;}
	/**
	 * A selection that is not pending is dropped when its owner is offline or replaced by a new
	 * Player object. Without allium.admin, it is also dropped when the owner is in another world
	 * or over 30 blocks from start (distanceSquared above 900). The values are copied because
	 * clear edits the map.
	 */
	public void enable(){plugin.getServer().getPluginManager().registerEvents(this,plugin); timer=plugin.getScheduler().repeatOnServer(()->{for(Selection s:List.copyOf(selections.values())) if(!s.pending&&(!s.owner.isOnline()||plugin.getServer().getPlayer(s.owner.getUniqueId())!=s.owner||!s.owner.hasPermission("allium.admin")&&(s.owner.getWorld()!=s.start.getWorld()||s.owner.getLocation().distanceSquared(s.start)>900))) clear(s.owner.getUniqueId()); return true;},1000L,1000L);}
	/**
	 * The actor needs the permission, plus its .others node when acting on someone else, and the
	 * target needs the permission too. Turning a mode off releases the glow of each dropped entity
	 * that the other set does not still hold. With both modes off, the whole selection goes.
	 */
	public void toggle(CommandSender actor,Player target,boolean pets){String permission=pets?"allium.tppet":"allium.tpmob"; if(!(actor.hasPermission(permission)&&(actor==target||actor.hasPermission(permission+".others"))&&target.hasPermission(permission))){send(actor,"Permission denied.");return;} Selection s=selections.computeIfAbsent(target.getUniqueId(),id->new Selection(target)); boolean old=pets?s.petMode:s.entityMode; if(pets)s.petMode=!old;else s.entityMode=!old; if(old){var removed=new HashSet<>(pets?s.pets:s.entities);(pets?s.pets:s.entities).clear(); for(UUID id:removed) if(!s.pets.contains(id)&&!s.entities.contains(id)) release(target.getUniqueId(),id);} send(target,(pets?"Pet":"Entity")+" selection "+(old?"disabled.":"enabled. Right-click to select.")); if(actor!=target)send(actor,"Selection mode updated for "+target.getName()+"."); if(!s.petMode&&!s.entityMode)clear(target.getUniqueId());}
	/**
	 * Off-hand clicks are ignored, so one click is handled once. When both modes apply, pet wins.
	 * The delayed task re-checks that the event was not cancelled, that the selection is the same
	 * object and that the entity is valid.
	 */
	@EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void click(PlayerInteractEntityEvent event){if(event.getHand()!=EquipmentSlot.HAND)return;Selection s=selections.get(event.getPlayer().getUniqueId());if(s==null)return;Entity entity=event.getRightClicked();boolean pet=s.petMode&&owned(entity,s.owner),mob=s.entityMode&&!(entity instanceof Player);if(pet||mob)plugin.getScheduler().runOnServerLater(()->{if(!event.isCancelled()&&selections.get(s.owner.getUniqueId())==s&&entity.isValid())select(s,entity,pet);},50L);}
	/**
	 * Everything is checked again because time has passed since the click. Clicking a selected
	 * entity deselects it; otherwise maxSelection caps the set. Only the first selector creates
	 * the Glow, so original holds the pre-selection state.
	 */
	private void select(Selection s,Entity e,boolean pet){if(!(pet?s.petMode:s.entityMode)||pet&&!owned(e,s.owner)||plugin.getServer().getPlayer(s.owner.getUniqueId())!=s.owner)return;String perm=pet?"allium.tppet":"allium.tpmob";if(!s.owner.hasPermission(perm))return;Set<UUID>selected=pet?s.pets:s.entities;UUID id=e.getUniqueId();if(selected.remove(id)){if(!s.pets.contains(id)&&!s.entities.contains(id))release(s.owner.getUniqueId(),id);send(s.owner,"Deselected "+e.getType().name()+".");return;}int max=maxSelection(s.owner,pet);if(selected.size()>=max){send(s.owner,"Selection limit: "+max);return;}selected.add(id);Glow g=glows.computeIfAbsent(id,k->new Glow(e,e.isGlowing(),new HashSet<>()));g.owners().add(s.owner.getUniqueId());e.setGlowing(true);send(s.owner,"Selected "+e.getType().name()+".");}
	/**
	 * Ops, admins and holders of the .* node get the configured maximum. Otherwise the highest
	 * granted node of one to four digits wins, else nodes 1 to min(configured, 100) are probed,
	 * and the result never exceeds configured. Example: configured 10 with allium.tppet.3 gives 3,
	 * with allium.tppet.25 gives 10, and with no number node gives 10.
	 */
	public int maxSelection(Player owner,boolean pet){TeleportSettings cfg=TeleportSettings.read(plugin.getConfig());int configured=pet?cfg.tppetMaxEntities():cfg.tpeMaxEntities(),defined=0;String perm=pet?"allium.tppet":"allium.tpmob";if(owner.isOp()||owner.hasPermission("allium.admin")||owner.hasPermission(perm+".*"))return configured;String prefix=perm+".";Set<PermissionAttachmentInfo>effective=owner.getEffectivePermissions();if(effective!=null)for(PermissionAttachmentInfo info:effective){if(info.getValue()){String p=info.getPermission().toLowerCase(Locale.ROOT);if(p.startsWith(prefix)){String tail=p.substring(prefix.length());if(tail.matches("[0-9]{1,4}")){int n=Integer.parseInt(tail);if(n>defined&&owner.hasPermission(info.getPermission()))defined=n;}}}}if(defined==0)for(int i=1,cap=Math.min(configured,100);i<=cap;i++)if(owner.hasPermission(prefix+i))defined=i;return defined>0?Math.min(defined,configured):configured;}
	private static boolean owned(Entity entity,Player player){return entity instanceof Tameable tame&&tame.isTamed()&&tame.getOwner()!=null&&player.getUniqueId().equals(tame.getOwner().getUniqueId());}
	/**
	 * Returns only entity-mode marks, resolved by UUID on each call. Dead, invalid, player or
	 * other-world entities are skipped, and the list is immutable.
	 */
	public List<LivingEntity> selectedMobs(Player player){Selection s=selections.get(player.getUniqueId());if(s==null||s.owner!=player||!s.entityMode||!player.hasPermission("allium.tpmob"))return List.of();List<LivingEntity>out=new ArrayList<>();for(UUID id:s.entities){var e=plugin.getServer().getEntity(id);if(e instanceof LivingEntity living&&!(living instanceof Player)&&living.isValid()&&!living.isDead()&&living.getWorld()==player.getWorld())out.add(living);}return List.copyOf(out);}
	/**
	 * Returns false only when nothing is selected. Without a safe spot the selection stays. remove
	 * with the value ensures this selection is consumed once. Each entity moves only if it still
	 * exists, is no player and its set's permission still holds; pets must also still be owned.
	 */
	public boolean move(Player player,Location destination){Selection s=selections.get(player.getUniqueId());if(s==null||s.pets.isEmpty()&&s.entities.isEmpty())return false;Optional<Location> safe=safety.resolve(destination,TeleportSettings.read(plugin.getConfig()));if(safe.isEmpty()){send(player,"No safe destination for the selection.");return true;}Set<UUID>ids=new LinkedHashSet<>(s.pets);ids.addAll(s.entities);if(!selections.remove(player.getUniqueId(),s))return true;ids.forEach(id->release(player.getUniqueId(),id));int done=0;for(UUID id:ids){var e=plugin.getServer().getEntity(id);if(e!=null&&e.isValid()&&!(e instanceof Player)&&(s.entities.contains(id)&&player.hasPermission("allium.tpmob")||s.pets.contains(id)&&player.hasPermission("allium.tppet")&&owned(e,player))&&e.teleport(safe.get()))done++;}clear(player.getUniqueId());send(player,"Teleported "+done+" selected companion(s); selection disabled.");return true;}
	/**
	 * Each teleport bumps revision, so older delayed tasks return without touching pending. The
	 * selection follows only if the teleport was not cancelled, the selection is unchanged and the
	 * player is online in the target's world within 2 blocks of it (distanceSquared under 4).
	 */
	@EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void teleport(PlayerTeleportEvent event){Selection s=selections.get(event.getPlayer().getUniqueId());if(s==null||event.getTo()==null)return;Location target=event.getTo().clone();s.pending=true;long rev=++s.revision;plugin.getScheduler().runOnServerLater(()->{if(s.revision!=rev)return;s.pending=false;if(!event.isCancelled()&&selections.get(event.getPlayer().getUniqueId())==s&&event.getPlayer().isOnline()&&event.getPlayer().getWorld()==target.getWorld()&&event.getPlayer().getLocation().distanceSquared(target)<4)move(event.getPlayer(),target);},50L);}
	@EventHandler public void quit(PlayerQuitEvent event){clear(event.getPlayer().getUniqueId());}
	/**
	 * Drops one player's claim on the glow. When no claims remain, the original glow is restored
	 * on a valid entity and the record is removed.
	 */
	private void release(UUID player,UUID entity){Glow g=glows.get(entity);if(g==null)return;g.owners().remove(player);if(g.owners().isEmpty()){if(g.entity().isValid())g.entity().setGlowing(g.original());glows.remove(entity);}}
	private void clear(UUID player){Selection s=selections.remove(player);if(s==null)return;var all=new HashSet<>(s.pets);all.addAll(s.entities);all.forEach(id->release(player,id));}
	/**
	 * close copies the keys because clear removes from the map.
	 */
	private void send(CommandSender sender,String text){plugin.getMessageManager().send(sender,Messages.TELEPORT_SELECTION,"{message}",text);} @Override public void close(){timer.cancel();HandlerList.unregisterAll(this);List.copyOf(selections.keySet()).forEach(this::clear);}
}
