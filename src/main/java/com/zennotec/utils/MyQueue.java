package com.zennotec.utils;

import com.zennotec.bean.ImageRequest;

import java.util.HashMap;
import java.util.Vector;

/**
 * 队列
 */
public class MyQueue {
	/**
	 * The map keeps every url ever added, and remove does not clear it, so a removed url can never
	 * be queued again.
	 */
	private HashMap map = new HashMap();
	private Vector v = new Vector();
	
	/**
	 * 添加对象（同一图片地址只添加一次）
	 */
	public synchronized void add(ImageRequest obj){
		String imgurl = obj.getImageUrl();
		// put on an existing url leaves the size unchanged, which is how duplicates are detected.
		int ago = map.size();
		map.put(imgurl, "");
		int after = map.size();
		if (ago!=after){
			v.add(obj);
		}
    }
	
	/**
	 * 列表大小
	 * @return			int
	 */
	public int size(){
		return v.size();
	}
	
	/**
	 * 是否为空
	 * @return			boolean
	 */
	public boolean isEmpty(){
		return v.isEmpty();
	}
	
	/**
	 * 移除取出的对象
	 * @param location
	 */
	public void remove(int location){
		
	    v.remove(location);
	}
	
	/**
	 * 取出
	 * @param location
	 * @return			Object
	 */
	public Object get(int location){
	    return v.get(location);
	}
}
