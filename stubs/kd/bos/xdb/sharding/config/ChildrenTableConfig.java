// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ChildrenTableConfig: the config of
// a table below the main table (an entry, a sub-entry, or an extension table of its parent, whose
// kind is one of lang, group, tc, lk, wb, privacy).
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class ChildrenTableConfig extends ShardingConfig {
    private final ShardingConfig parent;
    private final String kind;

    public ChildrenTableConfig(String table, ShardingConfig parent, String kind) {
        super(table, parent.getOptions());
        this.parent = parent;
        this.kind = kind;
    }

    public ShardingConfig getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return parent.getName();
    }

    /** The column that holds the parent row's primary key (an entry row's fid). */
    public String getJoinColumn() {
        return "fid";
    }

    /** A child row follows its parent row's shard. */
    @Override
    public ShardingStrategy getStrategy() {
        return parent.getStrategy();
    }

    /** The kind of extension table, or null for an entry's own table. */
    public String getKind() {
        return kind;
    }
}
