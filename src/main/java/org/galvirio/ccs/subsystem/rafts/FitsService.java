package org.galvirio.ccs.subsystem.rafts;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.StatusAggregator;
import org.galvirio.ccs.utilities.image.FitsHeaderMetadataProvider;
import org.galvirio.ccs.utilities.image.FitsHeadersSpecifications;
import org.galvirio.ccs.utilities.image.HeaderSpecification;
import org.galvirio.ccs.utilities.image.MetaDataSet;

/**
 * The FITS headers of the raft's images. Their metadata are the keywords set on the primary
 * header or on a CCD's extended header (the set {@value #KEYWORDS}), and the values other agents
 * publish that the header specifications name as {@code <agent>/<key>}, the latest kept by the
 * tree's status aggregator (the set {@value #AGGREGATOR}). A keyword set sticky stays until it
 * is set again; one set non-sticky is for the next image only, until
 * {@link #clearNonStickyHeaderKeywordValues()}.
 */
public class FitsService implements HasLifecycle, FitsHeaderMetadataProvider {

    public static final String KEYWORDS = "HeaderKeywords", AGGREGATOR = "StatusAggregator";
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private StatusAggregator statusAggregator;
    private final Keywords primary = new Keywords();
    private final Map<String, Keywords> ccds = new ConcurrentHashMap<>();

    /** Keeps the published values that the specifications name, from now on. */
    @Override
    public void start() {
        for (HeaderSpecification spec : FitsHeadersSpecifications.getHeaderSpecifications().values()) {
            for (HeaderSpecification.HeaderLine line : spec.getHeaders()) {
                if (line.getMetaName().contains("/")) {
                    statusAggregator.setAggregate(line.getMetaName(), -1, -1);
                }
            }
        }
        agent.getMessagingAccess().addStatusMessageListener(statusAggregator);
    }

    public void setHeaderKeywordValue(String name, Object value, boolean sticky) {
        primary.set(name, value, sticky);
    }

    public void setHeaderKeywordValue(String ccd, String name, Object value, boolean sticky) {
        ccds.computeIfAbsent(ccd, k -> new Keywords()).set(name, value, sticky);
    }

    /** Forgets the keywords set non-sticky, on all headers. */
    public void clearNonStickyHeaderKeywordValues() {
        primary.clearNonSticky();
        ccds.values().forEach(Keywords::clearNonSticky);
    }

    /** The provider of the headers of the CCD's files: this service, which serves every CCD. */
    public FitsHeaderMetadataProvider getFitsHeaderMetadataProvider(String ccd) {
        return this;
    }

    @Override
    public MetaDataSet getPrimaryHeaderMetadata() {
        return metadata(primary);
    }

    @Override
    public MetaDataSet getAdditionalExtendedHeaderMetadata(String ccd) {
        return metadata(ccds.getOrDefault(ccd, new Keywords()));
    }

    private MetaDataSet metadata(Keywords keywords) {
        MetaDataSet set = new MetaDataSet();
        set.addMetaDataMap(KEYWORDS, keywords.values());
        set.addMetaDataMap(AGGREGATOR, statusAggregator.getAllLast());
        return set;
    }

    /**
     * The header of the named specification, a line {@code KEYWORD = value / comment} for each of
     * its keywords that has a value, then a line for each keyword set that no keyword of the
     * specification takes.
     */
    public String formatHeader(String specification, MetaDataSet metadata) {
        StringBuilder out = new StringBuilder();
        Set<String> taken = new HashSet<>();
        HeaderSpecification spec = FitsHeadersSpecifications.getHeaderSpecifications().get(specification);
        for (HeaderSpecification.HeaderLine line : spec == null ? List.<HeaderSpecification.HeaderLine>of() : spec.getHeaders()) {
            taken.add(line.getMetaName());
            Object value = metadata.getValue(line.getMetaName());
            if (value != null) {
                out.append(line.getKeyword()).append(" = ").append(value).append(" / ").append(line.getComment()).append('\n');
            }
        }
        metadata.getMetaDataMap(KEYWORDS).forEach((name, value) -> {
            if (!taken.contains(name)) {
                out.append(name).append(" = ").append(value).append('\n');
            }
        });
        return out.toString();
    }

    /** The keywords set on one header. */
    private static class Keywords {

        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Set<String> nonSticky = new HashSet<>();

        synchronized void set(String name, Object value, boolean sticky) {
            values.put(name, value);
            if (sticky) {
                nonSticky.remove(name);
            } else {
                nonSticky.add(name);
            }
        }

        synchronized void clearNonSticky() {
            values.keySet().removeAll(nonSticky);
            nonSticky.clear();
        }

        synchronized Map<String, Object> values() {
            return new LinkedHashMap<>(values);
        }
    }
}
