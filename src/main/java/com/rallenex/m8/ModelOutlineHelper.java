/*
 * Declares an empty final class with no members.
 */
package com.rallenex.m8;

public final class ModelOutlineHelper
{
}
