/*
 * Keeps only the first of several Clirr differences that share the same affected class, field,
 * method and message id. Every key passed in is remembered in a set that is never cleared. As a
 * result, the answer depends on the order of calls, and an instance should be used for a single
 * pass over one set of differences.
 */
package com.atlassian.maven.plugins.clirr.predicates.apidiff;

import com.google.common.base.Predicate;

import java.util.HashSet;
import java.util.Set;

import net.sf.clirr.core.ApiDifference;

public class DuplicatePredicate implements Predicate<ApiDifference>
{
    /**
     * Grows by one entry for each distinct difference seen and has no synchronization, so
     * concurrent calls may let a duplicate through.
     */
    private final Set alreadySeen = new HashSet();

    @Override
    public boolean apply(ApiDifference input)
    {
        Key key = new Key(input);
        // If both checks see the key absent, both calls return true for the same key.
        if (alreadySeen.contains(key))
        {
            return false;
        }
        else
        {
            alreadySeen.add(key);
            return true;
        }
    }

    /**
     * Value object holding the four properties that define a duplicate. Any other content of
     * ApiDifference is ignored, so two differences that agree on these four are treated as the
     * same.
     */
    private static class Key
    {
        private final String affectedField;
        private final String affectedMethod;
        private final String affectedClass;
        private final int messageId;

        Key(ApiDifference diff)
        {
            affectedField = diff.getAffectedField();
            affectedMethod = diff.getAffectedMethod();
            affectedClass = diff.getAffectedClass();
            // Calls getMessage without a null check, so a difference without a message fails here.
            messageId = diff.getMessage().getId();
        }

        @Override
        public int hashCode()
        {
            // The standard 31-multiplier combination, with a null field contributing 0. Any field
            // added to equals must also be added here, or equal keys could hash apart and
            // duplicates would slip through.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((affectedClass == null) ? 0 : affectedClass.hashCode());
            result = prime * result + ((affectedField == null) ? 0 : affectedField.hashCode());
            result = prime * result + ((affectedMethod == null) ? 0 : affectedMethod.hashCode());
            result = prime * result + messageId;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            // Exact class comparison rather than instanceof, so a subclass instance would never
            // equal a Key.
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Key other = (Key) obj;
            // Two nulls count as equal, so differences that both lack a field or method still
            // match each other.
            if (affectedClass == null)
            {
                if (other.affectedClass != null)
                {
                    return false;
                }
            }
            else if (!affectedClass.equals(other.affectedClass))
            {
                return false;
            }
            if (affectedField == null)
            {
                if (other.affectedField != null)
                {
                    return false;
                }
            }
            else if (!affectedField.equals(other.affectedField))
            {
                return false;
            }
            if (affectedMethod == null)
            {
                if (other.affectedMethod != null)
                {
                    return false;
                }
            }
            else if (!affectedMethod.equals(other.affectedMethod))
            {
                return false;
            }
            if (messageId != other.messageId)
            {
                return false;
            }
            return true;
        }
    }

}
