/*
 * Collects the nodes and links of a flow map and renders them as JSON in three shapes: nodes with
 * links, nodes with edges, and a third form whose links come from a separate source-to-target map.
 * That map and the links list are independent: addLink feeds toJSON, toJSONPFM and
 * checkAndRemoveNodeWithoutLinks, while addLinkFFM feeds only toJSONFFM. Node names serve as
 * identifiers for lookup and for link matching.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FlowMapData {

    private List<NodeData> nodes = new ArrayList<>();
    private List<LinkData> links = new ArrayList<>();
    /**
     * Maps a source node name to a map from target name to link data; calling addLinkFFM again
     * with the same source and target replaces the earlier data.
     */
    private Map<String, Map<String, JSONObject>> linksFFM = new HashMap<>();

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The NodeData and LinkData lists are stored as they are, so whatever writes this object
        // out must be able to serialise those types.
        json.put("nodes", nodes);
        json.put("links", links);
        return json;
    }

    public JSONObject toJSONPFM() {
        JSONObject json = new JSONObject();
        json.put("nodes", nodes);
        json.put("edges", links);
        return json;
    }

    /**
     * In the new format each node becomes a name plus a data object. Root nodes must hold AppData
     * and all others CompData, or the cast fails. A null isNewFormat or a null root flag throws
     * NullPointerException when unboxed.
     */
    public JSONObject toJSONFFM(Boolean isNewFormat) {
        JSONObject json = new JSONObject();
        if (isNewFormat) {
            JSONArray nodesArr = new JSONArray();
            nodes.forEach(node -> {
                JSONObject nodeEntry = new JSONObject();
                nodeEntry.put("name", node.getName());
                if (node.getRoot()) {
                    AppData appData = (AppData) node.getData();
                    JSONObject appJson = new JSONObject();
                    appJson.put("status", appData.getStatus());
                    appJson.put("instanceCount", appData.getInstanceCount());
                    appJson.put("hostCount", appData.getHostCount());
                    appJson.put("appId", appData.getAppId());
                    appJson.put("calls", appData.getCalls());
                    appJson.put("type", node.getType());
                    nodeEntry.put("data", appJson);
                } else {
                    CompData compData = (CompData) node.getData();
                    JSONObject compJson = new JSONObject();
                    compJson.put("parents", compData.getParents());
                    compJson.put("reqCount", compData.getReqCount());
                    compJson.put("respTime", compData.getRespTime());
                    compJson.put("errCount", compData.getErrCount());
                    compJson.put("throughtPut", compData.getThroughtPut());
                    compJson.put("avgrt", compData.getAvgrt());
                    compJson.put("status", compData.getStatus());
                    compJson.put("type", node.getType());
                    nodeEntry.put("data", compJson);
                }
                nodesArr.add(nodeEntry);
            });
            json.put("nodes", nodesArr);
            json.put("edges", constructLinks());
        } else {
            json.put("nodes", nodes);
            json.put("links", constructLinks());
        }
        return json;
    }

    /**
     * Emits one entry per source and target pair in HashMap iteration order, so the output order
     * is not stable. Each entry is a clone of the same empty object, and data is attached only
     * when its object has at least one entry.
     */
    private Object constructLinks() {
        JSONArray resultLinks = new JSONArray();
        JSONObject json = new JSONObject();
        linksFFM.entrySet().forEach(source -> source.getValue().entrySet().forEach(target -> {
            JSONObject clone = (JSONObject) json.clone();
            String sourceKey = source.getKey();
            String targetkey = target.getKey();
            clone.put("source", sourceKey);
            clone.put("target", targetkey);
            if (source.getValue().containsKey(targetkey) && !source.getValue().get(targetkey).isEmpty()) {
                clone.put("data", source.getValue().get(targetkey));
            }
            resultLinks.add(clone);
        }));
        return resultLinks;
    }

    public void addNode(NodeData node) {
        nodes.add(node);
    }

    /**
     * Linear scan that returns the first node with that name, or null when none matches; a later
     * node with a duplicate name is never found.
     */
    public NodeData getNodeByName(String name) {
        for (NodeData nd : nodes) {
            if (nd.getName().equals(name)) {
                return nd;
            }
        }
        return null;
    }

    public void addLinkFFM(String source, String link, JSONObject data) {
        if (linksFFM.containsKey(source)) {
            linksFFM.get(source).put(link, data);
        } else {
            // The first link for a source creates that source's inner map.
            linksFFM.put(source, new HashMap<String, JSONObject>() {{
                put(link, data);
            }});
        }
    }

    public void addLink(LinkData link) {
        links.add(link);
    }

    public List<NodeData> getNodes() {
        return nodes;
    }

    /**
     * Removes the node only when no entry in links names it as source or target; linksFFM is not
     * checked. Because NodeData does not override equals, removal matches this same instance, and
     * false means either that links exist or that the instance was not in the list.
     */
    public boolean checkAndRemoveNodeWithoutLinks(NodeData nodeToRemove) {
        String nodeName = nodeToRemove.getName();
        boolean hasLinksInList = links.stream().anyMatch(link -> link.getSource().equals(nodeName) || link.getTarget().equals(nodeName));
        if (!hasLinksInList) {
            return nodes.remove(nodeToRemove);
        } else {
            return false;
        }
    }

    public List<LinkData> getLinks() {
        return links;
    }
}
