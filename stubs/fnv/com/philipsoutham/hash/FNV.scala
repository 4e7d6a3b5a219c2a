package com.philipsoutham.hash

/**
 * Stand-in for the scala-fnv library, which no package registry serves: only the 64-bit FNV-1a
 * hash that HashListIdEvaluator calls, written from the published FNV-1a definition.
 */
object FNV {
  private val offsetBasis64 = BigInt("cbf29ce484222325", 16)
  private val prime64 = BigInt("100000001b3", 16)
  private val mask64 = (BigInt(1) << 64) - 1

  /** 64-bit FNV-1a of the bytes, as an unsigned value. */
  def hash64a(data: Array[Byte]): BigInt =
    data.foldLeft(offsetBasis64)((hash, b) => ((hash ^ BigInt(b & 0xff)) * prime64) & mask64)
}
