/*
 * Abstract base for entities that ksoap2 can serialize and that Java serialization can also write.
 */
package com.example.classes;

import java.io.Serializable;

import org.ksoap2.serialization.KvmSerializable;

/**
 * 实体基类：按序号读写属性
 */
public abstract class BaseObject implements KvmSerializable, Serializable {
	private static final long serialVersionUID = 1L;
}
