package fr.dorranix.safedelete.suppression
