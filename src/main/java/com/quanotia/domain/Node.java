/*
 * A tree node; childs starts as an empty list, so children can be added without a null check.
 */
package com.quanotia.domain;

import java.util.ArrayList;
import java.util.List;

public class Node {
	   public int       id;
	   public int         pId;
	   public int courseId;
	   public String    name;
	   public int sn;
	   public List<Node>  childs = new ArrayList<Node>();
}
