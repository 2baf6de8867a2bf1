/*
 * A doubly linked list closed into a ring through a sentinel head node, where head.next is the
 * first element and head.prev is the last. Every insertion goes through insertBefore and every
 * removal through unlinkNode, and both of these adjust size. When the list is empty, head links to
 * itself, so getFirst and getLast return the sentinel's null value.
 */
package engine6.common;

/**
 * 
 * Object queue backed by a circular doubly linked list with a sentinel head node
 *
 */
public final class ObjQueue 
{
	public Node2 head;
	public int   size;
	
	public ObjQueue()
	{
		super();
		this.size = 0;
		// The sentinel holds no value and is never counted in size.
		head = new Node2(null, null, null);
		head.prev = head;
		head.next = head;
	}
	
	/**
	 * 
	 * Linked list node
	 *
	 */
	public final class Node2
	{
		public Node2  next;
		public Node2  prev;
		public Object value;
		
		public Node2(Object value, Node2 next, Node2 prev)
		{
			super();
			this.value = value;
			this.next  = next;
			this.prev  = prev;
		}
	}
	
	public final void insertBefore(Object value, Node2 node)
	{
		Node2 newNode = new Node2(value, node, node.prev);
		newNode.prev.next = newNode;
		newNode.next.prev = newNode;
		this.size++;
	}
	
	public final void appendFirst(Object obj)
	{
		// Inserting before the current first node makes the new node first; on an empty list
		// head.next is head itself, so this also works.
		insertBefore(obj, head.next);
	}

	public final void appendLast(Object obj)
	{
		// Inserting before the sentinel puts the node after the current last one.
		insertBefore(obj, head);
	}
	
	public final void clear()
	{
		Node2 node = head.next;
		while(node != head)
		{
			Node2 next = node.next;
			// Each removed node's links and value are cleared before head is reset.
			node.prev = node.next = null;
			node.value = null;
			node = next;
		}

		head.next = head.prev = head;
		this.size = 0;
	}

	public final Object get(int i)
	{
		Node2 node = nodeAt(i);
		return node.value;
	}

	public final Object getFirst()
	{
		return head.next.value;
	}

	public final Object getLast()
	{
		return head.prev.value;
	}

	// walks from whichever end of the list is closer
	public final Node2 nodeAt(int i)
	{
		Node2 node = head;
		int j = size;
		// For example, with size 5 and i 3, it steps back twice from head (past index 4 to index
		// 3). With i 1, it steps forward twice, from index 0 to index 1.
		if(i >= j >> 1)
			for(; j > i; node = node.prev, j--);
		else
			for(int k = 0; k <= i; k++)
				node = node.next;

		return node;
	}

	public final Object moveToFirst(Object value)
	{
		Node2 node;
		
		for(node = head.next; node != head; node = node.next)
		{
			// Calls equals on the stored value, so each stored value must be non-null.
			if(node.value.equals(value))
				break;
		}

		if(node == head)
			return null;
		// A node that is already first is left where it is.
		if(node.prev != head)
		{
			node.prev.next = node.next;
			node.next.prev = node.prev;
			node.next = head.next;
			node.next.prev = node;
			node.prev = head;
			head.next = node;
		}
		return node.value;
	}

	public final Object remove(int i)
	{
		Node2 node = nodeAt(i);
		return unlinkNode(node);
	}

	public final Object remove(Object obj)
	{
		for(Node2 node = head.next; node != head; node = node.next)
			if(node.value.equals(obj))
				return unlinkNode(node);
		return null;
	}

	public final Object removeFirst()
	{
		return unlinkNode(head.next);
	}

	public final Object removeLast()
	{
		return unlinkNode(head.prev);
	}

	public final int size()
	{
		return size;
	}

	public final Object unlinkNode(Node2 node)
	{
		// Unlinking the sentinel throws NullPointerException, which is what removeFirst and
		// removeLast do on an empty queue.
		if(node == head)
			throw null;
		// The unlinked node keeps its own prev and next links.
		node.prev.next = node.next;
		node.next.prev = node.prev;
		this.size--;
		return node.value;
	}
}
