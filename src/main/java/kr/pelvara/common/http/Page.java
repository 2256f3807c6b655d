/*
 * Holds one page of results: the item list plus the flags last and hasMore. Equality, hashing and
 * the text form all use those three fields, so two pages are equal only when their lists are equal
 * and both flags match.
 */
package kr.pelvara.common.http;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Page<T> {
  private final List<T> content;
  private final boolean last;
  private final boolean hasMore;

  public Page(List<? extends T> content, boolean last, boolean hasMore) {
    Intrinsics.checkParameterIsNotNull(content, "content");
    // The list reference is kept as given, not copied; the cast only narrows the wildcard element
    // type.
    this.content = (List<T>) content;
    this.last = last;
    this.hasMore = hasMore;
  }

  public final List<T> getContent() {
    return content;
  }

  public final boolean isHasMore() {
    return hasMore;
  }

  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof Page) {
        Page other = (Page) o;
        if (Intrinsics.areEqual(content, other.content)) {
          if (last == other.last) {
            if (hasMore == other.hasMore) {
              return true;
            }
          }
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    List<T> content = this.content;
    // The hash is ((contentHash * 31) + last) * 31 + hasMore, with each flag counting as 1 or 0.
    // For example, hash 5 with last true and hasMore false gives (155 + 1) * 31 + 0 = 4836.
    int result = (content != null ? content.hashCode() : 0) * 31;
    int lastValue = last ? 1 : 0;
    result = (result + (lastValue != 0 ? 1 : lastValue)) * 31;
    int hasMoreValue = hasMore ? 1 : 0;
    result = result + (hasMoreValue != 0 ? 1 : hasMoreValue);
    return result;
  }

  @Override
  public String toString() {
    return "Page(content=" + content + ", last=" + last + ", hasMore=" + hasMore + ")";
  }
}
