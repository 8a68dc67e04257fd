/*
 * Runs fake-player bots through a per-bot state machine, all done by reflection on the manager,
 * bot, record and player objects. start() must come before tick(); stop() ends the run. Each
 * tick() handles a capped, rotating slice of the live bots. For each bot, process() picks the
 * first branch that applies: stay idle while following a player, wait, fight a nearby hostile mob,
 * mine an exposed resource block, or roam around an origin. Per-bot State objects, keyed by
 * lower-cased name, hold GridPath routes, cycle-based timers and the record's original movement
 * and combat flags, which are given back when a state is dropped.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

/**
 * Natural behaviour engine for default bots; it does not add a command API.
 */
public final class NaturalBotEngine {
    /**
     * Stored in State.action. The number of states in GATHER caps new gatherers. FIGHT and GATHER
     * fall back to ROAM when their target is gone, and IDLE marks a pause or a followed bot.
     */
    enum Action { ROAM, GATHER, FIGHT, IDLE }

    /**
     * Compared with each nearby entity's type name() in fight(); only these types are ever chosen
     * as targets.
     */
    static final Set<String> HOSTILES = Set.of("ZOMBIE","HUSK","DROWNED","SKELETON","STRAY","BOGGED","WITHER_SKELETON","CREEPER","SPIDER","CAVE_SPIDER","ENDERMITE","SILVERFISH","ENDERMAN","PILLAGER","VINDICATOR","EVOKER","RAVAGER","WITCH","SLIME","MAGMA_CUBE","BLAZE","PHANTOM","HOGLIN","ZOGLIN","PIGLIN_BRUTE","GUARDIAN","ELDER_GUARDIAN","BREEZE","VEX");
    /**
     * Blocks a bot may mine. It is also the allow-list for the configured materials in
     * resources(), so config can only narrow this set.
     */
    static final Set<String> DEFAULT_RESOURCES = Set.of("OAK_LOG","BIRCH_LOG","SPRUCE_LOG","JUNGLE_LOG","ACACIA_LOG","DARK_OAK_LOG","MANGROVE_LOG","CHERRY_LOG","PALE_OAK_LOG","COAL_ORE","DEEPSLATE_COAL_ORE","IRON_ORE","DEEPSLATE_IRON_ORE","COPPER_ORE","DEEPSLATE_COPPER_ORE","DIAMOND_ORE","DEEPSLATE_DIAMOND_ORE","GOLD_ORE","DEEPSLATE_GOLD_ORE","EMERALD_ORE","DEEPSLATE_EMERALD_ORE","LAPIS_ORE","DEEPSLATE_LAPIS_ORE","REDSTONE_ORE","DEEPSLATE_REDSTONE_ORE");
    /**
     * A step whose floor block has one of these names is not standable in walkable(); hazard()
     * also rejects any name containing LAVA or FIRE.
     */
    static final Set<String> HAZARDS = Set.of("LAVA","MAGMA_BLOCK","CACTUS","FIRE","SOUL_FIRE","CAMPFIRE","SOUL_CAMPFIRE","POWDER_SNOW");

    /**
     * Set by start() and cleared by stop(). tick() does nothing while plugin or manager is null,
     * and warn() skips logging while log is null.
     */
    private static FakePopulationPlugin plugin; private static FakeBotManager manager; private static Logger log;
    /**
     * The insertion order of states fixes the order of diagnostics() entries. warned keeps the
     * keys already logged, so each warning key is logged once until start() or stop() clears it.
     */
    private static final Map<String, State> states = new LinkedHashMap<>(); private static final Set<String> warned = new HashSet<>();
    /**
     * cycle counts ticks that got past the enabled and paused checks; every State timer is a cycle
     * number compared with it. position is the round-robin offset into the live bot list.
     */
    private static int cycle, position;

    private NaturalBotEngine(){}
    /**
     * Resets all shared state, so a restart begins at cycle 0 with no remembered bots.
     */
    static void start(FakePopulationPlugin p, FakeBotManager m) { plugin=p; manager=m; log=p.getLogger(); states.clear(); warned.clear(); cycle=0; position=0;
        log.info("Natural bot behavior initialized (default movement, exposed resource gathering, hostile mob defense). No /fpjob command."); }
    /**
     * For each tracked bot, gives its flags back to the record and then clears sprint and sneak on
     * the player if the bot still exists. Each bot's errors are swallowed, so one broken bot does
     * not block the others from being restored.
     */
    static void stop() { if (manager!=null) for (State s: states.values()) try { restore(s); Object b=R.invoke(manager,"get",s.name); if(b==null)continue; Object h=R.field(b,"handle"); if(h!=null){Object p=R.field(h,"bukkitPlayer");R.invoke(p,"setSprinting",false);R.invoke(p,"setSneaking",false);} } catch(Throwable ignored){}
        states.clear(); warned.clear(); plugin=null; manager=null; log=null; }
    static void tick() {
        // Turning natural behaviour off in config restores and drops every state, so turning it on
        // again captures fresh originals. If the paused check fails by reflection, the cycle goes
        // on as if not paused.
        if(plugin==null||manager==null)return; if(!flag("natural.enabled",true)){states.values().forEach(NaturalBotEngine::restore);states.clear();return;} try{if((Boolean)R.invoke(manager,"isPaused"))return;}catch(Throwable ignored){} cycle++;
        // If the live list cannot be read, the error is logged once under "bot list" and the whole
        // cycle is skipped.
        Collection<?> col; try{col=(Collection<?>)R.invoke(manager,"liveBots");}catch(Throwable e){warn("bot list",e);return;}
        // An empty bot list drops all state at once. Otherwise states whose lower-cased name is no
        // longer live are pruned every 40 cycles. A dropped state first gives its remembered flags
        // back to the record.
        List<Object> bots=new ArrayList<>(col); if(bots.isEmpty()){states.values().forEach(NaturalBotEngine::restore);states.clear(); return;} Set<String> live=new HashSet<>(); for(Object b:bots)try{live.add(R.string(R.field(R.field(b,"record"),"name")).toLowerCase(Locale.ROOT));}catch(Throwable ignored){} if(cycle%40==0)states.entrySet().removeIf(e->{if(live.contains(e.getKey()))return false;restore(e.getValue());return true;});
        // Handles up to budget bots (config, clamped 1..40), starting at position and wrapping
        // around. Example: 30 bots, budget 12, position 24 handles bots 24..29 and 0..5, and
        // position becomes (24+12)%30=6. An exception is logged once per bot name and does not
        // stop the remaining bots.
        int budget=clamp(integer("natural.max-bots-per-cycle",12),1,40); for(int i=0;i<Math.min(budget,bots.size());i++){Object bot=bots.get((position+i)%bots.size());try{process(bot);}catch(Throwable e){String n="unknown";try{n=R.string(R.field(R.field(bot,"record"),"name"));}catch(Throwable ignored){} warn("bot "+n,e);}} position=(position+Math.min(budget,bots.size()))%bots.size(); }
    /**
     * One entry per tracked state, keyed by display name, giving its action, counters and current
     * resource type.
     */
    static Map<String,String> diagnostics(){Map<String,String>m=new LinkedHashMap<>();for(State s:states.values())m.put(s.name,s.action+" broken="+s.totalBroken+" attacks="+s.totalHits+" failed="+s.failedBreaks+" target="+s.resourceType);return m;}

    /**
     * Each early return ends this bot's turn for the cycle, so the order of the branches sets
     * their priority.
     */
    private static void process(Object bot) throws Exception {
        // A bot with no handle, or whose player is null, dead or not online, is skipped before any
        // state is created. R.bool returns false on a reflection failure, so a failed isOnline
        // read also counts as offline.
        Object record=R.field(bot,"record"),handle=R.field(bot,"handle"); if(handle==null)return; Object p=R.field(handle,"bukkitPlayer"); if(p==null||R.bool(p,"isDead")||!R.bool(p,"isOnline"))return;
        String name=R.string(R.field(record,"name")),key=name.toLowerCase(Locale.ROOT); State s=states.computeIfAbsent(key,k->new State(name)); Object loc=R.invoke(p,"getLocation"),world=R.invoke(loc,"getWorld"); String wn=R.string(R.invoke(world,"getName"));
        // s.world starts null, so this also runs on a bot's first cycle. Any world change
        // re-centres the roam origin on the bot, drops path and target, and delays the first
        // resource search by 3 cycles.
        if(!wn.equals(s.world)){s.world=wn;s.originX=R.num(loc,"getX");s.originY=R.num(loc,"getY");s.originZ=R.num(loc,"getZ");s.clearPath();s.dropTarget();s.action=Action.ROAM;s.nextSearch=cycle+3;}
        // Original flags are captured once per State. A dropped State has given them back to the
        // record, so a recreated one captures the originals again.
        s.record=record; if(!s.recorded){s.rememberedMovement=(Boolean)R.field(record,"movement");s.rememberedCombat=(Boolean)R.field(record,"combat");s.recorded=true;}
        // This engine drives movement and combat itself; the remembered values are restored in stop().
        R.set(record,"movement",false); R.set(record,"combat",false);
        // When BehaviorEngine.followedPlayerName returns non-null for this bot, the bot's target
        // is dropped, it is marked IDLE and nothing else runs. A null bridge also stops
        // processing, because every movement goes through bridge.move.
        if(BehaviorEngine.followedPlayerName(name)!=null){s.dropTarget();s.action=Action.IDLE;return;} Object bridge=R.field(manager,"bridge"); if(bridge==null)return;
        // While waiting, the bot only turns its head, and only on every tenth cycle.
        if(cycle<s.waitUntil){if(cycle%10==0)socialLook(s,p,bridge,handle,loc);return;}
        // Fighting comes before gathering and roaming; a true result means fight() used this
        // cycle.
        if(flag("natural.pve.enabled",true)&&fight(s,p,bot,bridge,handle,loc,world))return;
        // A bot already in GATHER keeps gathering even at the cap. A new gatherer starts only
        // while fewer than maxGather states (0..100) are gathering, so 0 blocks all new gathering.
        int maxGather=clamp(integer("natural.gather.max-active",6),0,100); if(flag("natural.gather.enabled",true)&&(s.action==Action.GATHER||gatherers()<maxGather)&&gather(s,p,bot,bridge,handle,loc,world))return;
        // If gather() declined while the bot was in GATHER, its target is dropped before roaming
        // so the next search starts clean.
        if(s.action==Action.GATHER){s.dropTarget();s.action=Action.ROAM;} roam(s,p,bridge,handle,loc,world);
    }
    /**
     * Counts every tracked state, not just the bots handled in this cycle.
     */
    private static int gatherers(){int n=0;for(State s:states.values())if(s.action==Action.GATHER)n++;return n;}
    /**
     * Only states that captured the flags write them back; reflection errors are ignored.
     */
    private static void restore(State s){if(s.recorded)try{R.set(s.record,"movement",s.rememberedMovement);R.set(s.record,"combat",s.rememberedCombat);}catch(Throwable ignored){}}

    /**
     * Returns true while it is moving toward or hitting a mob, and false when no target qualifies,
     * letting gather and roam run.
     */
    private static boolean fight(State s,Object p,Object bot,Object bridge,Object h,Object loc,Object world) throws Exception {
        // The clamped radius (2..14) first bounds a box for getNearbyEntities and then a sphere,
        // through distance().
        int radius=clamp(integer("natural.pve.detection-radius",7),2,14); Collection<?> near=(Collection<?>)R.invoke(p,"getNearbyEntities",(double)radius,(double)radius,(double)radius);
        Object best=null, bestLoc=null; double bestDistance=Double.MAX_VALUE;
        // Keeps the nearest living hostile within radius. Beyond 3.5 blocks a mob also needs line
        // of sight, so very close mobs count even behind blocks. On a tie the earlier mob is kept,
        // because d>=bestDistance skips.
        for(Object e:near){String t=R.string(R.invoke(R.invoke(e,"getType"),"name")); if(!HOSTILES.contains(t)||R.bool(e,"isDead"))continue; Object el=R.invoke(e,"getLocation"); double d=distance(loc,el); if(d>radius||d>=bestDistance)continue; if(d>3.5&&!lineOfSight(p,e))continue; best=e; bestLoc=el; bestDistance=d;}
        // Only a bot that was in FIGHT drops its path and returns to ROAM when no threat is left.
        if(best==null){if(s.action==Action.FIGHT){s.clearPath();s.action=Action.ROAM;}return false;}
        // The aim point is one block above the mob's feet. Hit range is clamped to 2..4.
        s.action=Action.FIGHT; int attackRange=clamp(integer("natural.pve.hit-range",3),2,4); face(bridge,h,loc,R.num(bestLoc,"getX"),R.num(bestLoc,"getY")+1,R.num(bestLoc,"getZ"));
        // Stops 0.3 inside hit range so the next cycle can attack. navigate measures to gx+.5 and
        // gz+.5, a block's centre, so the mob's own x and z go in half a block less.
        if(bestDistance>attackRange){navigate(s,bridge,h,loc,world,R.num(bestLoc,"getX")-.5,R.num(bestLoc,"getY"),R.num(bestLoc,"getZ")-.5,attackRange-.3);return true;}
        // The bot stops sprinting and sneaking while it strikes. The cooldown (350..2500 ms) uses
        // wall-clock time rather than cycles. Example: cooldown 850 and last hit at 1000 ms allow
        // the next hit at 1850 ms; lastHit starts at 0, so the first hit is immediate. If the
        // player has no attack method, the mob is damaged for 2.0 instead.
        s.clearPath();setPosture(s,p,false,false);long now=System.currentTimeMillis();int cooldown=clamp(integer("natural.pve.attack-cooldown-ms",850),350,2500); if(now-s.lastHit>=cooldown){R.invoke(p,"swingMainHand");try{R.invoke(p,"attack",best);}catch(NoSuchMethodException e){R.invoke(best,"damage",2.0,p);}s.lastHit=now;s.totalHits++;}
        return true;
    }

    /**
     * Returns true while it owns the bot this cycle and false to let roam() run.
     */
    private static boolean gather(State s,Object p,Object bot,Object bridge,Object h,Object loc,Object world) throws Exception {
        // blockedUntil is a back-off after a failure. With no target, a search runs at most once
        // per scan interval (3..40 cycles); a block it finds becomes the target, resets dig
        // progress and sets GATHER.
        if(cycle<s.blockedUntil)return false; if(s.resourceType.isEmpty()){if(cycle<s.nextSearch)return false;s.nextSearch=cycle+clamp(integer("natural.gather.scan-interval-cycles",10),3,40);Object found=findResource(s,loc,world);if(found==null)return false;s.resourceX=(int)R.num(found,"getX");s.resourceY=(int)R.num(found,"getY");s.resourceZ=(int)R.num(found,"getZ");s.resourceType=material(found);s.digTicks=0;s.action=Action.GATHER;s.clearPath();}
        // The target is re-checked every cycle; if its type changed or no face is open any more,
        // it is dropped.
        int x=s.resourceX,y=s.resourceY,z=s.resourceZ;Object block=R.invoke(world,"getBlockAt",x,y,z);if(!material(block).equals(s.resourceType)||!exposed(world,x,y,z)){s.dropTarget();return false;}
        // Beyond 3 blocks from the block's centre, the bot walks until within 2.7. An unreachable
        // target counts as a failed break and pauses gathering for 20 cycles.
        if(distance(loc,x+.5,y+.5,z+.5)>3.0){if(!navigate(s,bridge,h,loc,world,x,y,z,2.7)){s.failedBreaks++;s.dropTarget();s.blockedUntil=cycle+20;return false;}return true;}
        // A blocked eye ray drops the target for 15 cycles. The arm swings when the pre-increment
        // digTicks is 0, 3, 6 and so on.
        if(!visible(loc,world,x,y,z)){s.dropTarget();s.blockedUntil=cycle+15;return false;}s.clearPath();setPosture(s,p,false,false);face(bridge,h,loc,x+.5,y+.5,z+.5);equipTool(p,s.resourceType);if((s.digTicks++%3)==0)R.invoke(p,"swingMainHand");
        // Digging lasts digDelay cycles. For a log (delay 8), the first seven calls only swing,
        // and the eighth, where digTicks reaches 8, tries the break. A break counts only if
        // breakBlock returned true and the block's type actually changed.
        int delay=digDelay(s.resourceType);if(s.digTicks<delay)return true; boolean ok=false;try{Object r=R.invoke(p,"breakBlock",block);ok=Boolean.TRUE.equals(r)&&!material(block).equals(s.resourceType);}catch(NoSuchMethodException e){warn("Player.breakBlock unavailable",e);}
        // Success pauses the bot for 3 cycles. Failure blocks gathering for 100 cycles and is
        // logged on the first failure and on every tenth.
        if(ok){s.totalBroken++;s.waitUntil=cycle+3;}else{s.failedBreaks++;s.blockedUntil=cycle+100;if(log!=null&&(s.failedBreaks==1||s.failedBreaks%10==0))log.warning("Bot "+s.name+" could not break "+s.resourceType+" (check protection plugin permissions and fake player support). Attempts="+s.failedBreaks);}
        // Either outcome ends this target and returns the bot to ROAM.
        s.dropTarget();s.action=Action.ROAM;return true;
    }
    /**
     * Dig time in cycles. DEEPSLATE is checked first, so deepslate ores take 14; logs take 8,
     * other ores 12 and anything else 10.
     */
    private static int digDelay(String m){return m.contains("DEEPSLATE")?14:m.endsWith("_LOG")?8:m.contains("ORE")?12:10;}
    /**
     * Scans a side×side×9 box (dy −4..+4) around the bot, trimmed to a sphere of radius r, budget
     * cells per call starting at s.index. A full scan therefore spans several calls; with r=7,
     * side=15 gives 2025 cells, about 7 calls at 300 each. Cell i decodes as dx=i%side−r,
     * dz=(i/side)%side−r, dy=i/(side²)−4. Only the best cell in this slice is returned, and height
     * counts 1.5× in the score.
     */
    private static Object findResource(State s,Object loc,Object world) throws Exception {int r=clamp(integer("natural.gather.search-radius",7),3,12);Set<String> wanted=resources();int bx=(int)Math.floor(R.num(loc,"getX")),by=(int)Math.floor(R.num(loc,"getY")),bz=(int)Math.floor(R.num(loc,"getZ"));int side=r*2+1,total=side*side*9,budget=clamp(integer("natural.gather.scan-blocks-per-cycle",300),40,700);Object best=null;double bestScore=Double.POSITIVE_INFINITY;for(int n=0;n<Math.min(budget,total);n++){int i=(s.index+n)%total;int dx=i%side-r,dz=(i/side)%side-r,dy=(i/(side*side))-4;if(dx*dx+dz*dz+dy*dy>r*r)continue;int x=bx+dx,y=by+dy,z=bz+dz;if(!loaded(world,x,z))continue;Object b=R.invoke(world,"getBlockAt",x,y,z);String m=material(b);if(!wanted.contains(m)||!exposed(world,x,y,z)||!visible(loc,world,x,y,z))continue;double score=dx*dx+dz*dz+dy*dy*1.5;if(score<bestScore){best=b;bestScore=score;}}s.index=(s.index+budget)%total;return best;}
    /**
     * Splits the comma list, trims and upper-cases each part, and keeps only names in
     * DEFAULT_RESOURCES. If nothing survives, no block can ever match.
     */
    private static Set<String> resources(){String raw=string("natural.gather.materials",String.join(",",DEFAULT_RESOURCES));Set<String>s=new HashSet<>();for(String part:raw.split(","))if(DEFAULT_RESOURCES.contains(part=part.trim().toUpperCase(Locale.ROOT)))s.add(part);return s;}

    private static void roam(State s,Object p,Object bridge,Object h,Object loc,Object world) throws Exception {
        // A new plan is made when the path is empty or roamUntil has passed. One time in 8 the bot
        // idles for 6..18 cycles instead. If it drifted more than radius+3 from the origin
        // horizontally, the origin moves to it. Up to 10 random columns within radius are tried,
        // each at heights −2..+2 from the bot. A success roams for 35..129 cycles and sprints one
        // time in 5. With no plan the bot waits 10 cycles and glances around.
        s.action=Action.ROAM; if(s.path.isEmpty()||cycle>=s.roamUntil){s.clearPath(); if(ThreadLocalRandom.current().nextInt(8)==0){s.action=Action.IDLE;s.waitUntil=cycle+ThreadLocalRandom.current().nextInt(6,19);return;} int radius=clamp(integer("natural.movement.roam-radius",13),3,28); double x=R.num(loc,"getX"),y=R.num(loc,"getY"),z=R.num(loc,"getZ"); if(Math.hypot(x-s.originX,z-s.originZ)>radius+3){s.originX=x;s.originY=y;s.originZ=z;} boolean planned=false; for(int i=0;i<10&&!planned;i++){int tx=(int)Math.floor(s.originX)+ThreadLocalRandom.current().nextInt(-radius,radius+1),tz=(int)Math.floor(s.originZ)+ThreadLocalRandom.current().nextInt(-radius,radius+1),base=(int)Math.floor(y);for(int dy=-2;dy<=2;dy++){int ty=base+dy;if(walkable(world,tx,ty,tz)&&plan(s,world,loc,tx,ty,tz)){planned=true;s.roamUntil=cycle+ThreadLocalRandom.current().nextInt(35,130);setPosture(s,p,ThreadLocalRandom.current().nextInt(5)==0,false);break;}}} if(!planned){ s.waitUntil=cycle+10; lookAround(s,bridge,h,loc); return; }}
        // On cycles divisible by 17, one time in 8 the bot sneaks for a 5-cycle pause. Otherwise
        // it steps along the path, with a random jump at odds of 1 in 240 once 50 cycles have
        // passed since the last jump.
        if(cycle%17==0&&ThreadLocalRandom.current().nextInt(8)==0){s.waitUntil=cycle+5;setPosture(s,p,false,true);return;} follow(s,bridge,h,loc,world); if(cycle-s.lastJump>50&&ThreadLocalRandom.current().nextInt(240)==0)tryJump(s,h);
    }
    /**
     * Returns true when already closer than distance to the goal's block centre, or while
     * following a path. It returns false only when planning fails. It replans when the goal block
     * changes, the path is empty or the bot is stuck for over 16 cycles.
     */
    private static boolean navigate(State s,Object bridge,Object h,Object loc,Object world,double gx,double gy,double gz,double distance)throws Exception{if(distance(loc,gx+.5,gy+.5,gz+.5)<distance){s.clearPath();return true;}String key=(int)Math.floor(gx)+","+(int)Math.floor(gy)+","+(int)Math.floor(gz);if(!key.equals(s.pathTarget)||s.path.isEmpty()||s.stuck>16){if(!plan(s,world,loc,(int)Math.floor(gx),(int)Math.floor(gy),(int)Math.floor(gz)))return false;s.pathTarget=key;}follow(s,bridge,h,loc,world);return true;}
    /**
     * Start and goal are each passed through GridPath.nearestGoal (argument 1 for the start, 3 for
     * the goal) before searching. The passability callbacks turn reflection errors into false. Max
     * nodes are clamped to 100..1500. A found path is stored at index 0 with the stuck count
     * reset.
     */
    private static boolean plan(State s,Object world,Object loc,int gx,int gy,int gz)throws Exception{int sx=(int)Math.floor(R.num(loc,"getX")),sy=(int)Math.floor(R.num(loc,"getY")),sz=(int)Math.floor(R.num(loc,"getZ"));GridPath.Passability condition=new GridPath.Passability(){public boolean canStand(int x,int y,int z){try{return walkable(world,x,y,z);}catch(Exception e){return false;}}public boolean canPass(int x,int y,int z){try{return passable(world,x,y,z);}catch(Exception e){return false;}}};GridPath.Node a=GridPath.nearestGoal(new GridPath.Node(sx,sy,sz),condition,1),b=GridPath.nearestGoal(new GridPath.Node(gx,gy,gz),condition,3);if(a==null||b==null)return false;List<GridPath.Node>p=GridPath.search(a,b,condition,clamp(integer("natural.movement.pathfind-max-nodes",650),100,1500),28);if(p.isEmpty())return false;s.path=p;s.pathIndex=0;s.stuck=0;s.pathTarget=gx+","+gy+","+gz;return true;}
    /**
     * Each call moves one step toward the current node. The step is the walk or sprint config
     * value clamped to .08..0.43 blocks, then divided by distance and capped at 1, so it never
     * overshoots. Example: walk .23 with the node 1.15 away moves 20% of the gap. A node within
     * 0.3 counts as reached. A blocked head cell at the next spot drops the path. Horizontal
     * movement under 0.025 counts as stuck; more than 16 such cycles drops the path and waits 6
     * cycles.
     */
    private static void follow(State s,Object bridge,Object h,Object loc,Object world)throws Exception{if(s.pathIndex>=s.path.size()){s.clearPath();return;}GridPath.Node n=s.path.get(s.pathIndex);double x=R.num(loc,"getX"),y=R.num(loc,"getY"),z=R.num(loc,"getZ"),tx=n.x()+.5,ty=n.y(),tz=n.z()+.5,dx=tx-x,dy=ty-y,dz=tz-z,d=Math.sqrt(dx*dx+dy*dy+dz*dz);if(d<.3){s.pathIndex++;if(s.pathIndex>=s.path.size())s.clearPath();return;}double speed=Math.min(1.0,Math.max(.08,Math.min(.43,s.sprint?decimal("natural.movement.sprint-step",.36):decimal("natural.movement.walk-step",.23)))/d);double nx=x+dx*speed,ny=y+dy*speed,nz=z+dz*speed;if(!passable(world,(int)Math.floor(nx),(int)Math.floor(ny)+1,(int)Math.floor(nz))){s.clearPath();return;}if(n.y()>Math.floor(y)+.5&&cycle-s.lastJump>12)tryJump(s,h);float yaw=(float)Math.toDegrees(Math.atan2(-dx,dz));R.invoke(bridge,"move",h,nx,ny,nz,yaw,0f);if(!Double.isNaN(s.lastX)&&Math.hypot(s.lastX-x,s.lastZ-z)<.025)s.stuck++;else s.stuck=0;s.lastX=x;s.lastZ=z;if(s.stuck>16){s.clearPath();s.waitUntil=cycle+6;}}
    /**
     * Calls the player only when a flag changes, and caches it in State even if the call failed.
     */
    private static void setPosture(State s,Object p,boolean sprint,boolean sneak){if(s.sprint!=sprint){try{R.invoke(p,"setSprinting",sprint);}catch(Throwable ignored){}s.sprint=sprint;}if(s.sneak!=sneak){try{R.invoke(p,"setSneaking",sneak);}catch(Throwable ignored){}s.sneak=sneak;}}
    /**
     * Takes the eye at 1.55 above the feet. With yaw from atan2(−dx,dz), yaw 0 faces +z, as in
     * Minecraft. The position is passed unchanged, so only the view direction changes.
     */
    private static void face(Object bridge,Object h,Object loc,double tx,double ty,double tz)throws Exception{double x=R.num(loc,"getX"),y=R.num(loc,"getY")+1.55,z=R.num(loc,"getZ"),dx=tx-x,dy=ty-y,dz=tz-z,dh=Math.hypot(dx,dz);float yaw=(float)Math.toDegrees(Math.atan2(-dx,dz)),pitch=(float)Math.toDegrees(-Math.atan2(dy,dh));R.invoke(bridge,"move",h,x,R.num(loc,"getY"),z,yaw,pitch);}
    /**
     * lastJump is set before the ground check, so a skipped or failed jump still resets the gap
     * timers. The upward velocity is 0.38.
     */
    private static void tryJump(State s,Object h){if(!flag("natural.movement.jump-enabled",true))return;s.lastJump=cycle;try{Object p=R.field(h,"bukkitPlayer");if(!R.bool(p,"isOnGround"))return;R.invoke(p,"setVelocity",Class.forName("org.bukkit.util.Vector").getConstructor(double.class,double.class,double.class).newInstance(0d,.38d,0d));}catch(Throwable ignored){}}
    /**
     * Faces the head of the first non-fake player in a 6×4×6 box. If there is none, the option is
     * off or anything fails, it falls back to a random glance.
     */
    private static void socialLook(State s,Object p,Object bridge,Object h,Object loc)throws Exception{if(flag("natural.movement.look-at-players",true))try{for(Object e:(Collection<?>)R.invoke(p,"getNearbyEntities",6.0,4.0,6.0))if("PLAYER".equals(R.string(R.invoke(R.invoke(e,"getType"),"name")))&&!R.bool(manager,"isFake",e)){Object t=R.invoke(e,"getLocation");face(bridge,h,loc,R.num(t,"getX"),R.num(t,"getY")+1.5,R.num(t,"getZ"));return;}}catch(Throwable ignored){}lookAround(s,bridge,h,loc);}
    /**
     * Turns yaw by a random −60..60 from the current one, with pitch in −12..20, without moving.
     */
    private static void lookAround(State s,Object bridge,Object h,Object loc)throws Exception{double x=R.num(loc,"getX"),y=R.num(loc,"getY"),z=R.num(loc,"getZ");float yaw=(float)(R.num(loc,"getYaw")+ThreadLocalRandom.current().nextInt(-60,61)),pitch=ThreadLocalRandom.current().nextInt(-12,21);R.invoke(bridge,"move",h,x,y,z,yaw,pitch);}
    /**
     * A cell is standable when its chunk is loaded, y lies within min+1..max−2, the feet and head
     * cells are passable, and the floor is solid and not a hazard.
     */
    private static boolean walkable(Object w,int x,int y,int z)throws Exception{if(!loaded(w,x,z))return false;int max=(int)R.num(w,"getMaxHeight");if(y<(int)R.num(w,"getMinHeight")+1||y>max-2)return false;return passable(w,x,y,z)&&passable(w,x,y+1,z)&&!passable(w,x,y-1,z)&&!hazard(material(R.invoke(w,"getBlockAt",x,y-1,z)));}
    /**
     * True if any of the six face neighbours is passable; cells in unloaded chunks count as
     * closed.
     */
    private static boolean exposed(Object w,int x,int y,int z)throws Exception{int[][] d={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};for(int[]q:d)if(passable(w,x+q[0],y+q[1],z+q[2]))return true;return false;}
    /**
     * Samples the ray from the eye (1.62 up) to the block centre 5 times per block, so 3 blocks
     * take 15 samples. Reaching the target cell counts as visible; any solid cell before it blocks
     * the view.
     */
    private static boolean visible(Object from,Object w,int tx,int ty,int tz)throws Exception{double sx=R.num(from,"getX"),sy=R.num(from,"getY")+1.62,sz=R.num(from,"getZ"),dx=tx+.5-sx,dy=ty+.5-sy,dz=tz+.5-sz;int steps=(int)Math.ceil(Math.sqrt(dx*dx+dy*dy+dz*dz)*5);if(steps==0)return true;for(int i=1;i<=steps;i++){double t=(double)i/steps;int x=(int)Math.floor(sx+dx*t),y=(int)Math.floor(sy+dy*t),z=(int)Math.floor(sz+dz*t);if(x==tx&&y==ty&&z==tz)return true;if(!passable(w,x,y,z))return false;}return true;}
    /**
     * Liquid blocks are treated as blocked even when isPassable would allow them.
     */
    private static boolean passable(Object w,int x,int y,int z)throws Exception{if(!loaded(w,x,z))return false;Object b=R.invoke(w,"getBlockAt",x,y,z);return !R.bool(b,"isLiquid")&&R.bool(b,"isPassable");}
    /**
     * x>>4 floors to a chunk index for negatives too; any failure counts as unloaded.
     */
    private static boolean loaded(Object w,int x,int z){try{return R.bool(w,"isChunkLoaded",x>>4,z>>4);}catch(Throwable e){return false;}}
    private static boolean lineOfSight(Object p,Object e){try{return R.bool(p,"hasLineOfSight",e);}catch(Throwable ignored){return false;}}
    private static String material(Object b)throws Exception{return R.string(R.invoke(R.invoke(b,"getType"),"name"));}
    /**
     * Matches the HAZARDS names plus any name containing LAVA or FIRE.
     */
    private static boolean hazard(String m){return HAZARDS.contains(m)||m.contains("LAVA")||m.contains("FIRE");}
    private static double distance(Object a,Object b){return distance(a,R.num(b,"getX"),R.num(b,"getY"),R.num(b,"getZ"));}
    private static double distance(Object a,double x,double y,double z){return Math.sqrt(Math.pow(R.num(a,"getX")-x,2)+Math.pow(R.num(a,"getY")-y,2)+Math.pow(R.num(a,"getZ")-z,2));}

    /**
     * Looks for the highest-tier tool in storage: an axe for logs, a pickaxe otherwise, ranked
     * netherite 6 down to 1 for other kinds. If there is none and starter tools are on, a stone
     * tool goes into the first empty hotbar slot (0..8). A tool outside the hotbar is swapped into
     * slot 0, and then its slot is selected.
     */
    private static void equipTool(Object p,String block){try{String suffix=block.endsWith("_LOG")?"_AXE":"_PICKAXE";Object inv=R.invoke(p,"getInventory");Object[]items=(Object[])R.invoke(inv,"getStorageContents");int best=-1,score=-1;for(int i=0;i<items.length;i++){Object stack=items[i];if(stack==null)continue;String type=R.string(R.invoke(R.invoke(stack,"getType"),"name"));if(!type.endsWith(suffix))continue;int rank=type.startsWith("NETHERITE_")?6:type.startsWith("DIAMOND_")?5:type.startsWith("IRON_")?4:type.startsWith("STONE_")?3:type.startsWith("GOLDEN_")?2:1;if(rank>score){score=rank;best=i;}}if(best<0&&flag("natural.gather.give-starter-tools",true)){int empty=-1;for(int i=0;i<Math.min(9,items.length);i++)if(items[i]==null||R.string(R.invoke(R.invoke(items[i],"getType"),"name")).equals("AIR")){empty=i;break;}if(empty>=0){Class<?> m=Class.forName("org.bukkit.Material");Enum<?> mat=Enum.valueOf((Class)m,"STONE"+suffix);Object item=Class.forName("org.bukkit.inventory.ItemStack").getConstructor(m).newInstance(mat);R.invoke(inv,"setItem",empty,item);best=empty;}}if(best>=0){if(best>=9){Object old=items[0],held=items[best];R.invoke(inv,"setItem",0,held);R.invoke(inv,"setItem",best,old);best=0;}R.invoke(inv,"setHeldItemSlot",best);}}catch(Throwable ignored){}}

    /**
     * Every numeric config value passes through this, so out-of-range settings are forced to the
     * nearest bound.
     */
    private static int clamp(int v,int a,int b){return Math.max(a,Math.min(b,v));}
    /**
     * These config readers return the default on any failure, including a null plugin or a value
     * of the wrong type.
     */
    private static boolean flag(String p,boolean d){try{return(Boolean)R.invoke(plugin.getConfig(),"getBoolean",p,d);}catch(Throwable e){return d;}}
    private static int integer(String p,int d){try{return(Integer)R.invoke(plugin.getConfig(),"getInt",p,d);}catch(Throwable e){return d;}}
    private static double decimal(String p,double d){try{return(Double)R.invoke(plugin.getConfig(),"getDouble",p,d);}catch(Throwable e){return d;}}
    private static String string(String p,String d){try{return R.string(R.invoke(plugin.getConfig(),"getString",p,d));}catch(Throwable e){return d;}}
    /**
     * Logs only the first warning for each key k.
     */
    private static void warn(String k,Throwable t){if(warned.add(k)&&log!=null)log.warning("Natural bots ["+k+"]: "+t);}

    /**
     * Per-bot data. Every *Until and lastJump field is a cycle number. dropTarget() also clears
     * the resource target and dig progress, while clearPath() clears only the route. lastX starts
     * as NaN, so the first stuck check is skipped.
     */
    static final class State { final String name; String world; Action action=Action.ROAM; double originX,originY,originZ; int roamUntil,waitUntil,nextSearch,actionUntil,stuck,index,resourceX,resourceY,resourceZ,digTicks,blockedUntil,pathIndex,lastJump,totalBroken,totalHits,failedBreaks;String resourceType="",pathTarget="";List<GridPath.Node>path=List.of();double lastX=Double.NaN,lastZ=Double.NaN;long lastHit;boolean rememberedMovement,rememberedCombat,recorded,sneak,sprint;Object record;State(String n){name=n;}void dropTarget(){resourceType="";digTicks=0;path=List.of();pathIndex=0;pathTarget="";}void clearPath(){path=List.of();pathIndex=0;pathTarget="";}}
    /**
     * field and set walk up the superclass chain for a declared field and make it accessible.
     * invoke first takes the most specific public method whose name, arity and argument types fit.
     * Failing that, it takes the first fitting declared method up the hierarchy. Exceptions thrown
     * by the target method are unwrapped and rethrown, and a null target raises
     * IllegalStateException.
     */
    static final class R { static Object field(Object target,String name)throws Exception{for(Class<?>c=target.getClass();c!=null;c=c.getSuperclass())try{Field f=c.getDeclaredField(name);f.setAccessible(true);return f.get(target);}catch(NoSuchFieldException ignored){}throw new NoSuchFieldException(name);} static void set(Object target,String name,Object value)throws Exception{for(Class<?>c=target.getClass();c!=null;c=c.getSuperclass())try{Field f=c.getDeclaredField(name);f.setAccessible(true);f.set(target,value);return;}catch(NoSuchFieldException ignored){}throw new NoSuchFieldException(name);} static Object invoke(Object target,String name,Object... args)throws Exception{if(target==null)throw new IllegalStateException("Null object for "+name);Method best=null;for(Method m:target.getClass().getMethods())if(m.getName().equals(name)&&m.getParameterCount()==args.length&&fits(m.getParameterTypes(),args)&&(best==null||moreSpecific(m,best,args)))best=m;if(best==null)for(Class<?>c=target.getClass();c!=null&&best==null;c=c.getSuperclass())for(Method m:c.getDeclaredMethods())if(m.getName().equals(name)&&m.getParameterCount()==args.length&&fits(m.getParameterTypes(),args)){best=m;break;}if(best==null)throw new NoSuchMethodException(target.getClass().getName()+"."+name+"/"+args.length);best.setAccessible(true);try{return best.invoke(target,args);}catch(InvocationTargetException e){Throwable c=e.getCause();if(c instanceof Exception ex)throw ex;if(c instanceof Error er)throw er;throw e;}}
        /**
         * A null argument fits only a non-primitive parameter, and primitives are compared through
         * their wrappers so a boxed Integer fits int. A candidate wins if, for some non-null
         * argument, its parameter type is a strict subtype of the current best's.
         */
        private static boolean fits(Class<?>[]p,Object[]a){for(int i=0;i<p.length;i++)if(a[i]==null?p[i].isPrimitive():!(p[i].isPrimitive()?wrap(p[i]):p[i]).isInstance(a[i]))return false;return true;} private static boolean moreSpecific(Method c,Method b,Object[]a){for(int i=0;i<a.length;i++)if(a[i]!=null){Class<?> cc=wrap(c.getParameterTypes()[i]),bb=wrap(b.getParameterTypes()[i]);if(bb.isAssignableFrom(cc)&&!cc.isAssignableFrom(bb))return true;}return false;} private static Class<?>wrap(Class<?>p){if(p==int.class)return Integer.class;if(p==double.class)return Double.class;if(p==float.class)return Float.class;if(p==long.class)return Long.class;if(p==boolean.class)return Boolean.class;if(p==byte.class)return Byte.class;if(p==short.class)return Short.class;if(p==char.class)return Character.class;return p;}
        /**
         * string maps null to an empty string, bool returns false on any exception, and num
         * returns 0 on failure, so a failed coordinate read is treated as 0.
         */
        static String string(Object v){return v==null?"":String.valueOf(v);} static boolean bool(Object target,String name,Object... args){try{return(Boolean)invoke(target,name,args);}catch(Exception e){return false;}} static double num(Object target,String name){try{return((Number)invoke(target,name)).doubleValue();}catch(Exception e){return 0;}}}
}
