/*
 * Holds one subscriber's profile fields and linked subscription as a plain Groovy bean with
 * generated accessors.
 */
package com.brivaro.plugins.subscriber

import com.brivaro.plugins.subscription.Subscription
import groovy.transform.EqualsAndHashCode

/**
 * Equality and hash code compare every listed property, including id and subscription.
 */
@EqualsAndHashCode
class Subscriber {
    Integer id
    String userName
    String name
    String firstName
    String lastName
    String nickName
    String email
    String registeredDate
    String url
    String description
    Subscription subscription
}
