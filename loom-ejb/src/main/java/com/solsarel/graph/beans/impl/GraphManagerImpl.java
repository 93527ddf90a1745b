/*
 * Turns stored process graphs into pictures and finds the neighbours of a node within a process.
 * Shapes come from the persistence unit in one of three ways: for a whole process definition, for
 * every node instance of a process instance, or for one node instance together with the instances
 * reached before and after it. createTransitionShapes then adds an edge for each leaving
 * transition, and the image manager renders the list, scaled or not; the byte-array methods encode
 * the result as PNG. Shapes loaded for node instances are annotated in place with runtime state
 * such as escalation status, duration, criticality and activity. Every neighbour search walks
 * arriving or leaving transitions and passes through fork and join nodes recursively.
 */
package com.solsarel.graph.beans.impl;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.graph.beans.AWTImageManager;
import com.solsarel.graph.beans.GraphManager;
import com.solsarel.graph.entities.BasicShape;
import com.solsarel.graph.entities.Edge;
import com.solsarel.graph.entities.GraphEntity;
import com.solsarel.graph.entities.ShapeNode;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.EscalationStatusCalculator;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;

/**
 * This class provides all functionality for creating, managing and persisting of graph objects within the project loom.
 */
@Stateless
@SecurityDomain("loom")
public class GraphManagerImpl implements GraphManager {
    /**
     * Commons-logging logger, written to when findShapeByID fails a lookup and when a fork or join
     * probe in the neighbour searches fails.
     */
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Turns lists of graph entities into AWT images, scaled or at natural size, and computes the
     * layout for the around-node pictures.
     */
    @EJB
    AWTImageManager awtImageManager;

    /**
     * Source of node instances; its lookups can return null, which callers here either skip or
     * answer with a fallback lookup.
     */
    @EJB
    private NodeManager nodeManager;


    @Resource
    private SessionContext sessionContext;


    @EJB
    private IdentityManager identityManager;

    /**
     * Every find and query in this bean goes through this persistence context, so shapes returned
     * by different lookups during one call can be the same managed objects.
     */
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    private JbpmContext jbpmContext;

    public GraphManagerImpl() {
    }


    /**
     * Creates the image of a process definition, but always returns null.
     *
     * @param processDefinitionIDGot
     * @return always null
     */
    public byte[] getRenderedImage(Long processDefinitionIDGot) {

        createGraphImageByProcessDefinitionID(processDefinitionIDGot);

        return null;
    }

    /**
     * Intended to create an image according to the given graph entities; always returns null.
     *
     * @param graphEntitiesGot Graph entities
     * @return always null
     */
    public Image createGraphImage(List<GraphEntity> graphEntitiesGot) {
        return null;
    }

    /**
     * Creates an image according to a processDefinition.
     *
     * @param processDefinitionIDGot
     * @return
     */
    public Image createGraphImageByProcessDefinitionID(Long processDefinitionIDGot) {
        // Node shapes are gathered first because createTransitionShapes needs them in the list to
        // decide which edges to keep.
        List<GraphEntity> elements = findShapesByProcessDefinition(processDefinitionIDGot);

        elements = createTransitionShapes(elements);


        return (Image) (awtImageManager.getAWTImage(elements));
    }


    /**
     * Creates an image according to a processDefinition. The image has the given size.
     *
     * @param processDefinitionIDGot
     * @param iWidth
     * @param iHeight
     * @return
     */
    public Image createGraphImageByProcessDefinitionIDSized(Long processDefinitionIDGot, int iWidth, int iHeight) {

        // Same path as the unscaled definition image; the requested size is only passed to the
        // image manager at the end.
        List<GraphEntity> elements = findShapesByProcessDefinition(processDefinitionIDGot);

        elements = createTransitionShapes(elements);


        return (Image) (awtImageManager.getScaledAWTImage(elements, iWidth, iHeight));
    }

    /**
     * Create an image according to processInstance id.
     *
     * @param processInstanceIDGot
     * @return
     */
    public Image createGraphImageByProcessInstanceID(Long processInstanceIDGot) {
        // Yields one shape or placeholder for each node instance of the process instance, in the
        // order the node manager returns them.
        List<GraphEntity> elements = findShapesByProcessInstance(processInstanceIDGot);

        elements = createTransitionShapes(elements);


        return (Image) (awtImageManager.getAWTImage(elements));
    }

    /**
     * Create an image according to processInstance id. Processimage has given size.
     *
     * @param processInstanceIDGot
     * @param iWidth
     * @param iHeight
     * @return
     */
    public Image createGraphImageByProcessInstanceIDSized(Long processInstanceIDGot, int iWidth, int iHeight) {
        List<GraphEntity> elements = findShapesByProcessInstance(processInstanceIDGot);

        elements = createTransitionShapes(elements);


        return (Image) (awtImageManager.getScaledAWTImage(elements, iWidth, iHeight));
    }


    /**
     * Create an image around nodeinstance. The fathers and the successors nodes are visible
     *
     * @param nodeInstanceIDGot
     * @return
     */
    public Image createGraphImageAroundNodeInstance(Long nodeInstanceIDGot) {
        List<Object> allNodeInstances = new ArrayList<Object>();

        // Unlike the sized variant, this method has no entity manager fallback, so the node
        // manager must find the instance.
        NodeInstance nodeInstance = nodeManager.findNodeInstanceByID(nodeInstanceIDGot);
        // Both lists mix Transition and NodeInstance objects; findShapesByNodeInstances later
        // keeps only the node instances.
        List<Object> preds = this.getPredecessorsByNodeInstanceID(nodeInstance.getId());
        List<Object> succs = this.getSuccessorsByNodeInstanceID(nodeInstance.getId());
        allNodeInstances.add(nodeInstance);
        allNodeInstances.addAll(preds);
        allNodeInstances.addAll(succs);

        // Gets or creates the shape of the selected instance; an instance without a shape gets a
        // generated shape, which is persisted here.
        GraphEntity leadGraphEntity = this.findShapeByInstanceNode(nodeInstance);

        leadGraphEntity.setEntityPositionType(GraphEntity.LEAD_ELEMENT);
        List<GraphEntity> preElements = findShapesByNodeInstances(preds);
        List<GraphEntity> succElements = findShapesByNodeInstances(succs);

        //now setting positionflags
        for (GraphEntity graphEntity : preElements) {
            graphEntity.setEntityPositionType(GraphEntity.PREDECESSOR_ELEMENT);
        }
        for (GraphEntity graphEntity : succElements) {
            graphEntity.setEntityPositionType(GraphEntity.SUCCESSOR_ELEMENT);
        }

        // The list holds the predecessors first, then the successors, and the lead shape last.
        List<GraphEntity> elements = new ArrayList<GraphEntity>();
        elements.addAll(preElements);
        elements.addAll(succElements);
        elements.add(leadGraphEntity);

        // The layout runs only after the position type flags are set, and before
        // createTransitionShapes, which reads shape positions and sizes to place edge endpoints.
        elements = awtImageManager.calculateElementPositioning(elements);

        elements = createTransitionShapes(elements);


        return (Image) (awtImageManager.getAWTImage(elements));
    }

    /**
     * Create an image around nodeinstance. The fathers and the successors nodes are visible. The picture has the given size.
     *
     * @param nodeInstanceIDGot
     * @param iWidth
     * @param iHeight
     * @return
     */
    public Image createGraphImageAroundNodeInstanceBySize(Long nodeInstanceIDGot, int iWidth, int iHeight) {
        List<Object> allNodeInstances = new ArrayList<Object>();

        // When the node manager returns null, the instance is loaded straight from the entity
        // manager, so the id must exist in at least one of the two.
        NodeInstance nodeInstance = nodeManager.findNodeInstanceByID(nodeInstanceIDGot);

        if (nodeInstance == null) {
            nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceIDGot);
        }

        List<Object> preds = this.getPredecessorsByNodeInstanceID(nodeInstance.getId());
        List<Object> succs = this.getSuccessorsByNodeInstanceID(nodeInstance.getId());
        allNodeInstances.add(nodeInstance);
        allNodeInstances.addAll(preds);
        allNodeInstances.addAll(succs);

        GraphEntity leadGraphEntity = this.findShapeByInstanceNode(nodeInstance);

        // From here on the steps match the unscaled variant; only the final render call passes the
        // size.
        leadGraphEntity.setEntityPositionType(GraphEntity.LEAD_ELEMENT);
        List<GraphEntity> preElements = findShapesByNodeInstances(preds);
        List<GraphEntity> succElements = findShapesByNodeInstances(succs);

        //now setting positionflags
        for (GraphEntity graphEntity : preElements) {
            graphEntity.setEntityPositionType(GraphEntity.PREDECESSOR_ELEMENT);
        }
        for (GraphEntity graphEntity : succElements) {
            graphEntity.setEntityPositionType(GraphEntity.SUCCESSOR_ELEMENT);
        }

        List<GraphEntity> elements = new ArrayList<GraphEntity>();
        elements.addAll(preElements);
        elements.addAll(succElements);
        elements.add(leadGraphEntity);

        elements = awtImageManager.calculateElementPositioning(elements);

        elements = createTransitionShapes(elements);


        return (Image) (awtImageManager.getScaledAWTImage(elements, iWidth, iHeight));
    }

    /**
     * Find a single shape.
     *
     * @param shapeIdGot
     * @return
     */
    public GraphEntity findShapeByID(Long shapeIdGot) {
        // entityManager.find returns null for an unknown id, and the catch only logs, so a failed
        // lookup also gives the caller null.
        BasicShape shape = null;

        try {
            shape = entityManager.find(BasicShape.class, shapeIdGot);
        }
        catch (EntityNotFoundException e) {
            logger.error(ExceptionLogHelper.formatException(e), e);
        }

        return shape;
    }


    /**
     * Find a single shape by node
     *
     * @param nodeGot
     * @return
     */
    public GraphEntity findShapeByNode(Node nodeGot) {
        GraphEntity node = null;
        try {
            // Every exception is swallowed and yields null, including no result and more than one
            // result; createTransitionShapes relies on that null to leave edge coordinates at
            // zero.
            node = (GraphEntity) entityManager.createNamedQuery("graphentity.by.node").setParameter("node", nodeGot).getSingleResult();
        }
        catch (Exception e) {
        }


        return node;
    }

    /**
     * Find shape by instance node
     *
     * @param instanceNodeGot
     * @return
     */
    public GraphEntity findShapeByInstanceNode(NodeInstance instanceNodeGot) {
        ShapeNode shapeNode = null;
        BasicShape shape = instanceNodeGot.getShape();
        if (shape != null) {
            try {
                // A stored shape whose runtime class is not ShapeNode is loaded again as a
                // ShapeNode by its id.
                shapeNode = (ShapeNode) shape;
            }
            catch (ClassCastException e) {
                shapeNode = entityManager.find(ShapeNode.class, shape.getId());
            }
        }
        else {
            // The default shape is a 200 by 40 box at (5,5), marked generated so that definition
            // queries filtering on generated = false leave it out. It is persisted and linked to
            // the instance, so later calls reuse it instead of creating another.
            shapeNode = new ShapeNode();
            shapeNode.setName(instanceNodeGot.getNode().getName());
            shapeNode.setNode(instanceNodeGot.getNode());
            shapeNode.setProcessInstance(instanceNodeGot.getProcessInstance());
            shapeNode.setWidth(200L);
            shapeNode.setHeight(40L);
            shapeNode.setPosX(5L);
            shapeNode.setPosY(5L);
            shapeNode.setGenerated(true);
            entityManager.persist(shapeNode);

            instanceNodeGot.setShape(shapeNode);
        }


        // These setters change the shape object itself; on a managed shape the changes live in the
        // persistence context that the other lookups share.
        shapeNode.setEscalationStatus(instanceNodeGot.getEscalationStatus());
        shapeNode.setNodeInstance(true);
        shapeNode.setProcessInstance(instanceNodeGot.getProcessInstance());
        shapeNode.setDuration(instanceNodeGot.getDuration());
        // In this method critical and active are only ever switched on, never off.
        if (instanceNodeGot.isCritical()) shapeNode.setCritical(true);
        // Active means started and either not finished, or finished with a loop. For example, a
        // start with no end gives active, while a start and an end without a loop, or no start at
        // all, leave the flag untouched.
        if (instanceNodeGot.getRealStart() != null && (instanceNodeGot.getRealEnd() == null || (instanceNodeGot.getRealEnd() != null && instanceNodeGot.hasLoop()))) shapeNode.setActive(true);

        return shapeNode;
    }


    /**
     * Find shapes by nodeinstances
     *
     * @param entitesGot
     * @return
     */
    public List<GraphEntity> findShapesByNodeInstances(List<Object> entitesGot) {
        List<GraphEntity> shapes = new ArrayList<GraphEntity>();

        for (Object entity : entitesGot) {
            // An entry is kept when its class is NodeInstance or a subclass, or when its simple
            // name begins with NodeInstance's simple name; the Transition objects from the
            // neighbour searches fail both tests and are skipped.
            if (NodeInstance.class.isAssignableFrom(entity.getClass()) || (entity.getClass().getSimpleName().startsWith(NodeInstance.class.getSimpleName()))) {
                NodeInstance nodeInstance = (NodeInstance) entity;

                // Each instance is fetched again through the node manager; instances it cannot
                // find, and instances without a stored shape, add nothing.
                NodeInstance iNode = nodeManager.findNodeInstanceByID(nodeInstance.getId());
                ShapeNode shapeNode = null;
                if (iNode == null) {
                    continue;
                }
                BasicShape shape = iNode.getShape();
                if (shape == null) {
                    continue;
                }
                if (shape != null) {
                    try {
                        shapeNode = (ShapeNode) shape;
                    }
                    catch (ClassCastException e) {
                        shapeNode = entityManager.find(ShapeNode.class, shape.getId());
                    }
                }
                else {
                    shapeNode = new ShapeNode();
                    shapeNode.setName(iNode.getNode().getName());
                    shapeNode.setNode(iNode.getNode());
                    shapeNode.setProcessInstance(iNode.getProcessInstance());
                    shapeNode.setWidth(200L);
                    shapeNode.setHeight(40L);
                    shapeNode.setPosX(5L);
                    shapeNode.setPosY(5L);
                    shapeNode.setGenerated(true);
                    entityManager.persist(shapeNode);

                    iNode.setShape(shapeNode);
                }


                // The runtime annotation matches findShapeByInstanceNode, except that the shape's
                // process instance is left as it is.
                shapeNode.setEscalationStatus(iNode.getEscalationStatus());
                shapeNode.setNodeInstance(true);
                shapeNode.setDuration(iNode.getDuration());
                if (iNode.isCritical()) shapeNode.setCritical(true);
                if (iNode.getRealStart() != null && (iNode.getRealEnd() == null || (iNode.getRealEnd() != null && iNode.hasLoop())))
                    shapeNode.setActive(true);


                // Output order follows input order; the same shape appears twice when two kept
                // instances share it.
                shapes.add(shapeNode);
            }
        }

        return shapes;
    }

    /**
     * Find shape by node
     *
     * @param nodesGot
     * @return
     */
    public List<GraphEntity> findShapesByNodes(List<Object> nodesGot) {
        // Every element must be a jBPM Node, since anything else fails the cast.
        List<Long> lIDs = new ArrayList<Long>();
        List<GraphEntity> shapes = new ArrayList<GraphEntity>();

        Query query = null;
        for (Object o : nodesGot) {
            Node node = (Node) o;
            lIDs.add(node.getId());
        }

        //node must be shape node
        String strQuery = "select o from " + GraphEntity.class.getName() + " o where o.node.id in (:IDs)";
        // Matching is by node id, so every graph entity bound to one of these nodes is returned,
        // generated ones included.
        query = entityManager.createQuery(strQuery);
        query.setParameter("IDs", lIDs);

        shapes.addAll(query.getResultList());

        return shapes;
    }


    /**
     * Find all shapes belonging to a process definition.
     *
     * @param processDefinitionIdGot
     * @return
     */
    public List<GraphEntity> findShapesByProcessDefinition(Long processDefinitionIdGot) {
        List<GraphEntity> shapes = new ArrayList<GraphEntity>();

        // The definition id must exist, because getNodes is called on the result without a check.
        ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class, processDefinitionIdGot);
        List<Node> nodes = processDefinition.getNodes();

        //node must be shape node
        String strQuery = "select o from " + GraphEntity.class.getName() + " o where o.node in (:nodes) and o.generated = false";

        // The node list is bound as a collection parameter to match shapes by node, and the
        // generated = false condition drops the default shapes created for instances.
        Query query = entityManager.createQuery(strQuery);

        query.setParameter("nodes", nodes);
        shapes.addAll(query.getResultList());

        // When no stored shapes exist, the method returns one unpersisted placeholder with a fixed
        // label and the default 200 by 40 box at (5,5), so the rendered list is never empty.
        if (shapes.size() == 0) {
            ShapeNode shapeNode = new ShapeNode();
            shapeNode.setName("Keine Bilddaten vorhanden.");
            shapeNode.setWidth(200L);
            shapeNode.setHeight(40L);
            shapeNode.setPosX(5L);
            shapeNode.setPosY(5L);
            shapeNode.setGenerated(true);

            shapes.add((GraphEntity) shapeNode);
        }

        return shapes;
    }

    /**
     * Sucht zu den ungebundenen TransitionsShapes die zugeörigen Beziehungen und setzt sie in die entsprechenden Attribute.
     *
     * @param graphEntitiesGot
     */
    private List<GraphEntity> createTransitionShapes(List<GraphEntity> graphEntitiesGot) {
        // Builds a new list and leaves the input unchanged; entries that are null or not a
        // ShapeNode, such as edges, do not reach the output.
        List<GraphEntity> shapes = new ArrayList<GraphEntity>();

        for (GraphEntity graphEntity : graphEntitiesGot) {
            if (graphEntity != null && ShapeNode.class.isAssignableFrom(graphEntity.getClass())) {
                ShapeNode shapeNode = (ShapeNode) graphEntity;
                // A shape without a node, such as a placeholder, adds only itself.
                if (shapeNode.getNode() != null) {

                    List<Transition> transitions = shapeNode.getNode().getLeavingTransitions();
                    for (Transition transition : transitions) {
                        //create shaped transition
                        Edge transitionShape = new Edge();
                        // Each leaving transition yields a new Edge, which is not persisted here.
                        transitionShape.setTransition(transition);
                        Node nodeFrom = transition.getFrom();
                        Node nodeTo = transition.getTo();
                        // The endpoint shapes are looked up by node through the named query, not
                        // taken from the input list.
                        BasicShape shapeNodeFrom = (BasicShape) findShapeByNode(nodeFrom);
                        BasicShape shapeNodeTo = (BasicShape) findShapeByNode(nodeTo);

                        // The endpoints stay at zero when either shape lookup returns null.
                        transitionShape.setPosFromX(0L);
                        transitionShape.setPosFromY(0L);
                        transitionShape.setPosToX(0L);
                        transitionShape.setPosToY(0L);


                        if (shapeNodeFrom != null && shapeNodeTo != null) {
                            Point centerFrom = new Point();
                            // Endpoints are box centres computed with integer division. For
                            // example, posX 5 and width 200 give x 105, and posY 5 and height 40
                            // give y 25; an odd width of 201 also halves to 100.
                            centerFrom.x = shapeNodeFrom.getPosX().intValue() + shapeNodeFrom.getWidth().intValue() / 2;
                            centerFrom.y = shapeNodeFrom.getPosY().intValue() + shapeNodeFrom.getHeight().intValue() / 2;
                            Point centerTo = new Point();
                            centerTo.x = shapeNodeTo.getPosX().intValue() + shapeNodeTo.getWidth().intValue() / 2;
                            centerTo.y = shapeNodeTo.getPosY().intValue() + shapeNodeTo.getHeight().intValue() / 2;


                            transitionShape.setPosFromX(new Long(centerFrom.x));
                            transitionShape.setPosFromY(new Long(centerFrom.y));
                            transitionShape.setPosToX(new Long(centerTo.x));
                            transitionShape.setPosToY(new Long(centerTo.y));
                        }

                        //only edges leading to a shape of the image are kept
                        if (graphEntitiesGot.contains(shapeNodeTo)) {
                            // The membership test calls contains on the input list, so it depends
                            // on the looked-up target shape equalling a listed shape. This holds
                            // for managed objects from the same persistence context.
                            shapes.add(transitionShape);
                        }
                    }
                }
                // Each shape is added after its own edges, so edges come before their source shape
                // in the output.
                shapes.add(shapeNode);
            }
        }
        return shapes;
    }

    /**
     * Suche alle Shapes die zu einer Processinstance gehören.
     *
     * @param processInstanceIdGot
     */
    public List<GraphEntity> findShapesByProcessInstance(Long processInstanceIdGot) {
        List<GraphEntity> shapes = new ArrayList<GraphEntity>();
        List<NodeInstance> iNodes = new ArrayList<NodeInstance>();
        // The node manager's result replaces the empty list created just above.
        iNodes = nodeManager.findNodeInstancesByProcessInstanceID(processInstanceIdGot);

        for (NodeInstance node : iNodes) {
            ShapeNode shapeNode = null;
            try {
                // A null shape casts to null and leads to the placeholder branch below.
                shapeNode = (ShapeNode) node.getShape();
            }
            catch (ClassCastException e) {
                // A shape of another runtime class is loaded again as a ShapeNode by its id.
                shapeNode = entityManager.find(ShapeNode.class, node.getShape().getId());
            }
            // An instance without a real shape adds a placeholder, and the loop goes on with the
            // remaining instances.
            if (shapeNode == null || shapeNode.isGenerated()) {
                // Each placeholder is a new, unpersisted object, so three such instances give
                // three identical boxes, all at (5,5).
                shapeNode = new ShapeNode();
                shapeNode.setName("Keine Bilddaten vorhanden.");
                shapeNode.setWidth(200L);
                shapeNode.setHeight(40L);
                shapeNode.setPosX(5L);
                shapeNode.setPosY(5L);
                shapeNode.setGenerated(true);

                shapes.add((GraphEntity) shapeNode);
                continue;
            }
            else {
                shapeNode.setNodeInstance(true);
                // A missing loop count is stored as 0.
                if (node.getLoopCount() != null)
                    shapeNode.setLoopCount(node.getLoopCount());
                else shapeNode.setLoopCount(0L);
                // The process instance is found by the id passed in, not read from the node
                // instance.
                shapeNode.setProcessInstance(entityManager.find(ProcessInstance.class, processInstanceIdGot));
                shapeNode.setDuration(node.getDuration());
                shapeNode.setEscalationStatus(node.getEscalationStatus());
                if (node.isCritical()) shapeNode.setCritical(true);
                if (node.getRealStart() != null && (node.getRealEnd() == null || (node.getRealEnd() != null && node.hasLoop())))
                    shapeNode.setActive(true);
                shapes.add((GraphEntity) shapeNode);
            }
        }

        return shapes;
    }


    /**
     * Speichert das geparste Grahpmodel in die Datenbank
     *
     * @param parsedData
     * @param processDefintionGot
     */
    public void saveModel(List<Object> parsedData, ProcessDefinition processDefintionGot) {
        List<Object> elements = new ArrayList<Object>();

        for (Object o : parsedData) {
            // Each element must be a GraphEntity, since any other type fails the cast.
            GraphEntity element = (GraphEntity) o;
            elements.add(element);
        }
        // The whole list is added as a single entry of the definition's temporary collection, not
        // element by element.
        processDefintionGot.getTempBeansToPersist().add(elements);
    }


    /**
     * Ermittelt einen Node nach Namen.
     *
     * @param nodeNameGot
     * @param processDefinitionGot
     * @return
     */
    private Node getNodeByName(String nodeNameGot, ProcessDefinition processDefinitionGot) {
        Node node = null;

        // Returns whatever the definition gives for the name, null included.
        node = processDefinitionGot.getNode(nodeNameGot);

        return node;
    }

    /**
     * Ermittelt eine Transition über den Namen der Transition und dem Namen des Ausgangsknotens.
     *
     * @param transitionNameGot
     * @param nodeNameGot
     * @param processDefinitionGot
     * @return
     */
    public Transition getTransitionByName(String transitionNameGot, String nodeNameGot, ProcessDefinition processDefinitionGot) {
        Transition transition = null;

        // The named node must exist, because its leaving transition is read without a null check.
        Node node = getNodeByName(nodeNameGot, processDefinitionGot);
        transition = node.getLeavingTransition(transitionNameGot);

        return transition;
    }

    /**
     * Ermittelt den/die Vorgänger für einen ausgewählten Node einer ProcessInstance.
     *
     * @param loomNodeInstanceIDGot
     * @return
     */
    @Interceptors(EscalationStatusCalculator.class)
    public List<Object> getPredecessorsByNodeInstanceID(Long loomNodeInstanceIDGot) {
        ArrayList<Object> predecessors = new ArrayList<Object>();

        // An unknown id gives an empty list.
        NodeInstance instanceNode = entityManager.find(NodeInstance.class, loomNodeInstanceIDGot);

        if (instanceNode != null) {
            ProcessInstance loomProcessInstance = instanceNode.getProcessInstance();   //loom erweiterte ProcessInstanz
            Node node = instanceNode.getNode();

            // For each arriving transition, the list gets the transition followed by the instance
            // of its source node in the same process instance.
            for (Object o : node.getArrivingTransitions()) {
                Transition arrivingTransition = (Transition) o;
                predecessors.add(arrivingTransition);
                Node nextNode = arrivingTransition.getFrom();
                // The query has no ordering, so at least one instance of the source node must
                // exist in this process instance, and get(0) takes whichever the provider returns
                // first.
                String strQuery = "select o from " + NodeInstance.class.getName() + " o where o.node = :node and o.processInstance = :pi";
                Query query = entityManager.createQuery(strQuery);
                query.setParameter("node", nextNode);
                query.setParameter("pi", loomProcessInstance);
                List list = query.getResultList();
                NodeInstance nextInstanceNode = (NodeInstance) list.get(0);

                Fork fork = null;
                Join join = null;
                try {
                    // A non-null result from either find marks the source node as a fork or a
                    // join.
                    fork = entityManager.find(Fork.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein fork-node");
                }
                try {
                    join = entityManager.find(Join.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein join-node");
                }
                predecessors.add(nextInstanceNode);
                // Through forks and joins the walk goes on backwards, so their own predecessors,
                // both transitions and instances, follow them in the list.
                if (fork != null || join != null) {
                    predecessors.addAll(getPredecessorsByNodeInstanceID(nextInstanceNode.getId()));
                }

            }
        }
        return predecessors;
    }

    /**
     * Ermittelt den/die Nachfolger für einen ausgewählten Node einer ProcessInstance.
     *
     * @param loomInstanceNodeIDGot
     * @return
     */
    @Interceptors(EscalationStatusCalculator.class)
    public List<Object> getSuccessorsByNodeInstanceID(Long loomInstanceNodeIDGot) {
        ArrayList<Object> successors = new ArrayList<Object>();

        // An unknown id gives an empty list.
        NodeInstance instanceNode = entityManager.find(NodeInstance.class, loomInstanceNodeIDGot);

        if (instanceNode != null) {
            ProcessInstance loomProcessInstance = instanceNode.getProcessInstance();   //loom erweiterte ProcessInstanz
            Node node = instanceNode.getNode();

            for (Object o : node.getLeavingTransitions()) {
                Transition leavingTransition = (Transition) o;
                // For each leaving transition, the list gets the transition followed by one
                // instance of its target node in the same process instance.
                successors.add(leavingTransition);
                Node nextNode = leavingTransition.getTo();
                // Ordered by id, so the last entry is the target node's instance with the highest
                // id. For example, a node entered three times in a loop yields its third instance;
                // at least one instance must exist.
                String strQuery = "select o from " + NodeInstance.class.getName() + " o where o.node = :node and o.processInstance = :pi order by o.id";
                Query query = entityManager.createQuery(strQuery);
                query.setParameter("node", nextNode);
                query.setParameter("pi", loomProcessInstance);
                List<NodeInstance> listTemp = query.getResultList();
                NodeInstance nextInstanceNode = listTemp.get(listTemp.size() - 1);


                Fork fork = null;
                Join join = null;
                try {
                    fork = entityManager.find(Fork.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein fork-node");
                }
                try {
                    join = entityManager.find(Join.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein join-node");
                }
                successors.add(nextInstanceNode);
                // Through forks and joins the walk goes on forwards, appending their successors
                // after them.
                if (fork != null || join != null) {
                    successors.addAll(getSuccessorsByNodeInstanceID(nextInstanceNode.getId()));
                }

            }
        }
        return successors;
    }

    /**
     * Ermittelt den/die Vorgänger für einen ausgewählten Node einer ProcessDefinition.
     *
     * @param loomNodeIDGot
     * @return
     */
    public List<Object> getPredecessorsByNodeID(Long loomNodeIDGot) {
        ArrayList<Object> predecessors = new ArrayList<Object>();

        // Works at definition level and returns Node objects only, with no transitions.
        Node node = entityManager.find(Node.class, loomNodeIDGot);

        if (node != null) {
            for (Object o : node.getArrivingTransitions()) {
                Transition arrivingTransition = (Transition) o;
                Node nextNode = arrivingTransition.getFrom();

                Fork fork = null;
                Join join = null;
                try {
                    fork = entityManager.find(Fork.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein fork-node");
                }
                try {
                    join = entityManager.find(Join.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein join-node");
                }
                // Fork and join nodes are not listed themselves but replaced by their
                // predecessors. For example, with A leading to join J and J leading to B, asking
                // for B returns A, not J.
                if (fork != null || join != null) {
                    predecessors.addAll(getPredecessorsByNodeID(nextNode.getId()));
                }
                else {
                    predecessors.add(nextNode);
                }
            }
        }

        return predecessors;
    }

    /**
     * Ermittelt den/die Nachfolger für einen ausgewählten Node einer ProcessDefinition.
     *
     * @param loomNodeIDGot
     * @return
     */
    public List<Object> getSuccessorsByNodeID(Long loomNodeIDGot) {
        ArrayList<Object> successors = new ArrayList<Object>();

        Node node = entityManager.find(Node.class, loomNodeIDGot);

        if (node != null) {
            for (Object o : node.getLeavingTransitions()) {
                Transition leavingTransition = (Transition) o;
                Node nextNode = leavingTransition.getTo();

                Fork fork = null;
                Join join = null;
                try {
                    fork = entityManager.find(Fork.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein fork-node");
                }
                try {
                    join = entityManager.find(Join.class, nextNode.getId());
                }
                catch (EntityNotFoundException e) {
                    logger.warn("kein join-node");
                }
                // Successors work the same way: with B leading to fork F and F leading to C and D,
                // asking for B returns C and D.
                if (fork != null || join != null) {
                    successors.addAll(getSuccessorsByNodeID(nextNode.getId()));
                }
                else {
                    successors.add(nextNode);
                }
            }
        }
        return successors;
    }


    /**
     * Creates an image around the node instance and returns it as PNG bytes.
     *
     * @param nodeInstanceIDGot
     * @return
     */
    public byte[] getNodeInstanceImage(Long nodeInstanceIDGot) {
        // The cast below needs the around-node image to be a BufferedImage.
        Image awtImage = createGraphImageAroundNodeInstance(nodeInstanceIDGot);

        BufferedImage img = (BufferedImage) awtImage;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // An IOException is swallowed, leaving whatever bytes were written, possibly none.
            ImageIO.write(img, "png", byteArrayOutputStream);
        }
        catch (IOException e) {

        }

        byte[] imageData = byteArrayOutputStream.toByteArray();

        return imageData;
    }

    /**
     * Creates an image around the node instance and returns it as PNG bytes. The Image has the requested Size
     *
     * @param nodeInstanceIDGot
     * @return
     */
    public byte[] getNodeInstanceImageBySize(Long nodeInstanceIDGot, int iWidth, int iHeight) {
        Image awtImage = null;
        BufferedImage img = null;

        // Only the pair (-1, -1) selects the unscaled image; for example, (-1, 300) takes the
        // scaled path with -1 as the width.
        if (iWidth == -1 && iHeight == -1)//das selbe wie getNodeInstanceImage
            awtImage = createGraphImageAroundNodeInstance(nodeInstanceIDGot);
        else
            awtImage = createGraphImageAroundNodeInstanceBySize(nodeInstanceIDGot, iWidth, iHeight);

        img = (BufferedImage) awtImage;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // As in getNodeInstanceImage, a write failure is swallowed and the bytes written so
            // far are returned.
            ImageIO.write(img, "png", byteArrayOutputStream);
        }
        catch (IOException e) {

        }

        byte[] imageData = byteArrayOutputStream.toByteArray();

        return imageData;
    }
}
